/*
 * Receives response messages and hands each batch of buffers to a pooled worker, so consuming runs
 * off the dispatching thread. stop shuts that pool down.
 */
package com.quavenor.scala.collector

import java.nio.ByteBuffer
import java.util.List

import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.log.Logging
import org.digitalresearch.avrox.messaging
import messaging.{Consumer, ReceiverPiggybackTransmitter, TransmitterReceiver}

class ResponseMessageReceiver(consumer: Consumer, transmitter: ReceiverPiggybackTransmitter)
  extends TransmitterReceiver(consumer, transmitter) with Logging {

  val threadPool = new ManagedThreadPool(4, 1, 3, 10 * 1000, "ResponseMessages")

  override def stop() {
    threadPool.getExecutorService.shutdown()
  }

  override def dispatch(buffers: List[ByteBuffer]) {
    threadPool.getExecutorService.execute(new Runnable {
      def run() {
        try {
          consumer.consume(buffers)
        }
        catch {
          // Any Throwable is logged and not rethrown, so a failed batch is dropped.
          case e: Throwable => error(e, "Error consuming response message")
        }
      }
    })
  }
}
