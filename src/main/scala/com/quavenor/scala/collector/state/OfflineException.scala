/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package com.quavenor.scala.collector.state

class OfflineException(message: String) extends RuntimeException(message) { }
