/*
 * Drains compressed pile messages from a HornetQ journal queue and forwards each message body to a
 * transmitter, with an optional events-per-second throttle. start opens a session and a consumer
 * on the pile-data queue and registers a handler that passes each message to sendOut while the
 * shared running flag is set; stop clears that flag and closes the consumer, then the session.
 * sendOut reads counts from the message properties, writes the body tagged with its original size
 * and a compressed marker, acknowledges the message, then logs the batch and updates meters.
 * PreEncodedArray wraps raw bytes that are written to a stream unchanged.
 */
package com.quavenor.scala.collector

import java.io._
import java.util
import com.quavenor.interchange.collector.v1.CollectorMessagePile
import java.util.concurrent.{TimeUnit}
import java.util.concurrent.atomic.{AtomicInteger, AtomicBoolean}
import com.quavenor.scala.collector.state.OfflineException
import com.quavenor.util.scala.pipeline.Pipeline
import com.quavenor.util.scala.log.Logging
import org.digitalresearch.avrox.messaging.{PreEncoded, Transmitter, MessagingContext}
import org.digitalresearch.avrox.util.ListArray
import org.hornetq.api.core.client._
import org.apache.avro.util.Utf8
import java.nio.charset.Charset
import com.quavenor.util.Util
import com.quavenor.util.scala.Metrics

class CommonsHTTPSender(val transmitter: Transmitter, journal: HornetQJournal, config: RemoteConfiguration, testPipeline: Pipeline[Int] = null) extends Metrics with Logging {
  /**
   * Length of the throttle window in milliseconds, default 1000.
   */
  val sendPeriod = config.getLong("sender.period", 1000L)
  val messagesSentMeter = metrics.meter("messages-sent", "messages", TimeUnit.SECONDS)
  val pilesSentMeter = metrics.meter("piles-sent", "piles", TimeUnit.SECONDS)
  val errorPilesMeter = metrics.meter("failed-piles", "pile", TimeUnit.SECONDS)

  private var consumerSession: ClientSession = null
  private var consumer: ClientConsumer = null
  private val running = new AtomicBoolean(false)
  /**
   * Counts how many times the handler actually slept to hold the event rate down.
   */
  val epsEnforcedTime = new AtomicInteger(0)

  private val preEncodingLengthKey = new Utf8("preEncodingLength")
  private val compressedKey = new Utf8("compressed")
  private val dumpDir = new File(System.getProperty("java.io.tmpdir"), "sumo-curuppted")
  dumpDir.mkdir()

  def start() {
    // compareAndSet makes start run once; a second call while running does nothing.
    if (running.compareAndSet(false, true)) {
      consumerSession = journal.createSession
      consumer = consumerSession.createConsumer(HornetQJournal.PILE_DATA_QUEUE)
      consumer.setMessageHandler(new MessageHandler() {
        // Per-handler throttle state: events sent since the current window opened, and when it
        // opened.
        private var numOfEvents: Int = 0
        private var firstEventTime: Long = 0L
        def onMessage(msg: ClientMessage) {
          CommonsHTTPSender.this.running.get match {
            case true => {
              // Read again for every message; zero or a negative value turns throttling off.
              val eps = config.getInt("collector.pipeline.maxEps", -1)
              if (eps > 0 && numOfEvents == 0) {
                firstEventTime = System.currentTimeMillis
              }

              sendOut(msg)

              if (eps > 0) {
                this.numOfEvents += msg.getIntProperty("numOfEvents")
                if (numOfEvents >= eps) {
                  // Example: maxEps 500 and sendPeriod 1000; if 500 events go out within 300 ms,
                  // sleepTime is 1000 - 300 = 700 ms. If the window took longer than the period,
                  // there is no sleep and only the count resets.
                  val sleepTime = sendPeriod - (System.currentTimeMillis()- firstEventTime)
                  if (sleepTime > 0) {
                    epsEnforcedTime.incrementAndGet()
                    Util.sleepQuietly(sleepTime)
                  }

                  this.numOfEvents = 0
                }
              }
            }
            // Messages that arrive after the flag is cleared are neither sent nor acknowledged.
            case false => // ignore the incoming messages
          }
        }
      })
      consumerSession.start()
    }
  }

  def stop() {
    // Only the call that flips the flag closes anything; errors from the consumer close are
    // swallowed so the session close still runs.
    if (running.compareAndSet(true, false)) {
      try {
        consumer.close()
      } catch {
        case _ => Util.noop
      }

      try {
        consumerSession.close()
      } catch {
        case _ => Util.noop
      }
    }
  }

  def sendOut(msg: ClientMessage) {
    var numOfPiles: Int = 0
    try {
      // A missing property counts as uncompressed; any value other than true or false makes
      // toBoolean throw, which the outer catch logs.
      val compressed = msg.getStringProperty("compressed") match {
        case null => false
        case str: String => str.toBoolean
      }

      // Uncompressed messages are only logged, never acknowledged or metered.
      if (!compressed) {
        // uncompressed piles is not supported at this point
        // ignore it
        info("Uncompressed msg, shouldn't happen and ignored.")

      } else {
        // Assigned to the outer variable so the error meter in the outer catch can use it; it
        // stays 0 if anything fails before this point.
        numOfPiles = msg.getIntProperty("numOfPiles")
        val numOfEvents = msg.getIntProperty("numOfEvents")
        val encodedSize = msg.getIntProperty("encodedSize")
        val messageSize = msg.getIntProperty("messageSize")
        val thresholdReached = msg.getBooleanProperty("thresholdReached")
        // Remains -1 if reading the body fails before its size is taken.
        var compressedSize: Int = -1
        var ignored = false

        time("publishMesagePiles") {
          val context = new MessagingContext
          context.getMessageMeta.put(preEncodingLengthKey,
            Charset.forName("UTF-8").encode(msg.getIntProperty("OriginalSize").toString))
          context.getMessageMeta.put(compressedKey, Charset.forName("UTF-8").encode("true"))
          val buffers = new util.ArrayList[java.nio.ByteBuffer](1)
          // The whole compressed body goes out as a single buffer, and its remaining byte count is
          // reported as the compressed size.
          val compressedMsgBuf = msg.getBodyBuffer.toByteBuffer
          compressedSize = compressedMsgBuf.remaining()
          buffers.add(compressedMsgBuf)
          try {
            transmitter.writeBuffers(context, buffers)
          } catch {
            case e: InternalErrorException =>
              // dump the corrupted buffer for analysis,
              // then acknowledge the message and discard it
              try {
                // Set first, so the meters are skipped even if writing the dump file fails.
                ignored = true
                val origSize = msg.getStringProperty("CompressedSize").toInt
                val dumpFile = File.createTempFile("sumo", "500", dumpDir)
                val out = new FileOutputStream(dumpFile)
                val buff = msg.getBodyBuffer.toByteBuffer
                val bytes = new Array[Byte](buff.remaining())
                buff.get(bytes)
                // closed even when the write fails
                try {
                  out.write(bytes)
                  out.flush
                } finally {
                  out.close
                }
                warn("Currupted msg," +
                  " origSize=%d, retrivedSize=%d, numOfPiles=%d, numOfEvents=%d, logged at %s".
                  format(origSize, compressedSize, numOfPiles, numOfEvents, dumpFile.getCanonicalPath))
              } catch {
                case _ => Util.noop // ignore if we fail to log the corrupted msg
              }
          }
        }
        // Reached on success and after an internal-error dump; any other exception from the
        // transmitter jumps to the outer catch without acknowledging.
        msg.acknowledge()
        // no exception thrown, mark all as success
        if (!ignored) {
          logPublishBatch(thresholdReached, encodedSize, messageSize,
            numOfPiles, numOfEvents, compressedSize)

          // update the counts of uploaded data
          pilesSentMeter.mark(numOfPiles)
          messagesSentMeter.mark(numOfEvents)
          if (testPipeline != null) {
            testPipeline << numOfEvents
          }
        }
      }
    } catch {
      // offline, ignore and stop processing
      case e: OfflineException => Util.noop

      // unexpected exception
      case e: Throwable => {
        error(e, "Error while sending pile")
        errorPilesMeter.mark(numOfPiles)
      }
    }
  }

  protected def logPublishBatch(
                                 thresholdReached: Boolean,
                                 encodedPilesBytesLength: Int,
                                 batchByteSize: Int,
                                 numOfPiles: Int,
                                 batchMessageCount: Int,
                                 compressedSize: Int) {

    // Logs at error level when the encoded size is larger than the message size, otherwise at
    // info, with the same fields.
    if (encodedPilesBytesLength > batchByteSize) {
      error("Publishing message piles: '%d', messages: '%d', bytes: '%d', encoded: '%d', threshold: '%s', compressed: '%d'",
        numOfPiles, batchMessageCount, batchByteSize, encodedPilesBytesLength, thresholdReached, compressedSize)
    } else {
      info("Publishing message piles: '%d', messages: '%d', bytes: '%d', encoded: '%d', threshold: '%s', compressed: '%d'",
        numOfPiles, batchMessageCount, batchByteSize, encodedPilesBytesLength, thresholdReached, compressedSize)
    }
  }
}

/**
 * Holds bytes that are already encoded; write copies them to the stream as they are, whatever the
 * list's schema.
 */
class PreEncodedArray(val bytes: Array[Byte]) extends ListArray[CollectorMessagePile](CollectorMessagePile.SCHEMA$) with PreEncoded {
  def write(out: OutputStream) {
    out.write(bytes)
  }
}
