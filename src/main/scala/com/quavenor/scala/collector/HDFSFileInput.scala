/*
 * Declares a Runnable built from a file system string, file name and pipeline sink.
 */
package com.quavenor.scala.collector

import com.quavenor.util.scala.pipeline.Pipeline

class HDFSFileInput(fileSystem: String, fileName: String, sink: Pipeline[_]) extends Runnable {
  override def run() {

  }
}
