/*
 * Wraps one processor in a new pipeline, connecting it to a DevNull stage, and returns that
 * pipeline.
 */
package com.quavenor.scala.collector

import com.quavenor.util.scala.pipeline.{DevNull, Processor, Pipeline}

object SingletonPipeline {
  def apply[T](processor: Processor[T, T]) = {
    val result = new Pipeline[T]()
    result.connect(processor, new DevNull[T])
    result
  }
}
