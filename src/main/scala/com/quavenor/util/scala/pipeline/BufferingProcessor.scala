package com.quavenor.util.scala.pipeline

import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.Aggregator
import com.quavenor.util.scala.lifecycle.SafeRunnable
import scala.collection.mutable.{ArrayBuffer, Buffer}

/**
 * Collects items into buffers of up to bufferSize, cut early when windowMillis pass, and hands
 * each buffer to processBuffer on threadPool, which the owner sets before the first item.
 */
abstract class BufferingProcessor[I, O](bufferSize: Int, windowMillis: Long, name: String, inputName: String)
    extends Processor[I, O] {
  var threadPool: ManagedThreadPool = null

  val aggregator = new Aggregator[I, Buffer[I]](windowMillis, bufferSize, name, inputName,
    (item, buffer) => { buffer += item; 1 },
    new ArrayBuffer[I](bufferSize),
    buffer => threadPool.getExecutorService.execute(new SafeRunnable {
      def safeRun() { processBuffer(buffer) }
    }))

  def process(in: Wire[I], item: I, outs: Seq[Wire[O]]) { aggregator.in(item) }

  def processBuffer(buffer: Buffer[I])
}
