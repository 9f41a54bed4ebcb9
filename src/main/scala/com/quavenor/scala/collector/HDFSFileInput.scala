package com.quavenor.scala.collector

import com.quavenor.util.scala.processor.Pipeline

class HDFSFileInput(fileSystem: String, fileName: String, sink: Pipeline) extends Runnable {
  override def run() {

  }
}
