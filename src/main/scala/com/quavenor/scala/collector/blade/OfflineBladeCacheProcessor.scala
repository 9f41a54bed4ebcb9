package com.quavenor.scala.collector.blade

/**
 * Not implemented yet
 */
class OfflineBladeCacheProcessor {}
