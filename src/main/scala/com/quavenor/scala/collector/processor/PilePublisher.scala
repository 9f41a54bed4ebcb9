/*
 * Buffers incoming message piles, cuts them into journal batches and forwards each pile downstream
 * only after its batch is written. Piles reach process through the pipeline; under a lock they
 * join a queue that is swapped out when it fills or when a periodic timer fires. publishQueue
 * splits the swapped queue by event count and encoded size, and publishBatch writes each part as
 * one Avro array through JournalProducer. start must run before the timer flushes, and stop
 * flushes whatever is left.
 */
package com.quavenor.scala.collector.processor

import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}

import com.quavenor.interchange.collector.v1.{CollectorMessagePile, OutboundCollectorProtocol}
import com.quavenor.scala.collector.{HornetQJournal, PreEncodedArray, RemoteConfiguration}
import com.quavenor.util.Util
import com.quavenor.util.scala.Metrics
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.{Wire, Processor}
import org.apache.avro.Schema
import org.apache.avro.io.BinaryEncoder
import org.apache.avro.specific.{SpecificData, SpecificDatumWriter}
import org.apache.commons.io.output.ByteArrayOutputStream
import org.digitalresearch.avrox.io.PreEncodedSpecificDatumWriter
import org.digitalresearch.avrox.messaging._
import org.digitalresearch.avrox.util.ListArray

import scala.collection.mutable

/**
 * PilePublisher is a processor that doesn't re-emit the piles right away.
 * Instead, it accumulates piles into batches and hands each batch to the HornetQ journal
 * ([[com.quavenor.scala.collector.HornetQJournal]]); the piles of a batch are only sent on
 * once the batch was published successfully.
 *
 * A batch is cut when it reaches the configured events-per-second limit or the maximum request size.
 *
 * @param journal check [[com.quavenor.scala.collector.HornetQJournal]]
 * @param config Configuration params
 */
class PilePublisher(journal: HornetQJournal, config: RemoteConfiguration, protocolRegistry: ProtocolRegistry = new LocalProtocolRegistry())
    extends Processor[CollectorMessagePile, CollectorMessagePile] with com.quavenor.util.scala.Metrics with Logging {

  /**
   * Makes start and stop take effect once each; repeated calls are no-ops.
   */
  private val _running = new AtomicBoolean(false)

  /**
   * process publishes as soon as the queue holds exactly this many piles, without waiting for the
   * timer.
   */
  val maxNumberOfPiles = config.getInt("sender.maxPiles", 100)
  /**
   * In milliseconds; used as both the first delay and the repeat interval of the flush timer.
   */
  val sendPeriod = config.getLong("sender.period", 1000)

  val maxRequestSize = config.getLong("sender.maxRequestSize", 16 * HornetQJournal.ONE_MEGABYTES)

  /**
   * A value of -1 or any value up to 0 turns off the event-count cut, because every check requires
   * eps > 0.
   */
  private val _eps: AtomicInteger = new AtomicInteger(config.getInt("collector.pipeline.maxEps", -1))
  def eps = _eps.get()

  val pileSizes = metrics.histogram("pile-size")
  /**
   * Rises on each enqueue and falls by the number of piles swap moves out, so it tracks piles
   * waiting in the queue.
   */
  val queueDepth = metrics.counter("pile-queue-depth")

  /**
   * The helper handed to the transmitter's compresser deflates the batch bytes before they go to the
   * journal; the sender ships them as they are, marked compressed.
   */
  val extraConfig = new util.HashMap[String, Object]
  extraConfig.put("server-id", Int.box(journal.serverId))
  val compressionHelper = new JavaInflate
  compressionHelper.setCompressionOn(true)
  compressionHelper.setCompressionLevel(-1)
  var transmitter: Transmitter = new InVMHornetQTransmitter(HornetQJournal.PILE_ADDRESS, extraConfig, true, -1, new JavaInflateCompresser(compressionHelper))
  var journalProducer: JournalProducer = new JournalProducer(protocolRegistry, transmitter)

  /**
   * A daemon timer thread, so it does not keep the JVM alive.
   */
  val timer = new java.util.Timer("Timer - Pile Publisher", true)
  /**
   * Guarded by lock; swap replaces the whole queue instead of draining it.
   */
  private var queue = new mutable.Queue[CollectorMessagePile]()

  private val lock = this

  def start {
    if (_running.compareAndSet(false, true)) {
      transmitter.start
      timer.schedule(new java.util.TimerTask {
        def run() {
          try {
            // The limit is re-read on every tick before flushing, so a changed configuration value
            // applies to the next batches.
            _eps.set(config.getInt("collector.pipeline.maxEps", -1))
            flush
          } catch {
            // Catching here keeps the Timer thread alive; an exception escaping a TimerTask would
            // cancel the whole timer.
            case e: Exception => warn(e, "Error in pile publisher timer")
          }
        }
      }, sendPeriod, sendPeriod)
    }
  }

  /**
   * The timer is cancelled before the final flush so no tick races with it; errors from stopping
   * the transmitter are swallowed.
   */
  override def stop {
    if (_running.compareAndSet(true, false)) {
      timer.cancel()
      flush

      try {
        transmitter.stop
      } catch {
        case t: Throwable => Util.noop()
      }
    }
  }

  /**
   * The queue is swapped inside the lock, but publishing happens outside it, so other threads can
   * keep enqueueing during journal I/O.
   */
  def process(pile: CollectorMessagePile) {
    pileSizes += pile.messages.size()

    var swapped: mutable.Queue[CollectorMessagePile] = null
    lock.synchronized {
      queue.enqueue(pile)
      queueDepth += 1
      if (queue.size == maxNumberOfPiles) {
        swapped = swap()
      }
    }

    if (swapped != null)
      publishQueue(swapped)
  }

  /**
   * swap never returns null, so only the empty case needs skipping.
   */
  private def flush {
    var swapped: mutable.Queue[CollectorMessagePile] = null
    lock.synchronized {
      swapped = swap()
    }

    if (swapped.isEmpty == false)
      publishQueue(swapped)
  }

  /**
   * The wires are ignored; piles leave through send in publishBatch.
   */
  override def process(in: Wire[CollectorMessagePile], pile: CollectorMessagePile, outs: Seq[Wire[CollectorMessagePile]]) {
    process(pile)
  }

  /**
   * A batch is cut only after the pile that crosses a limit is added, so it can exceed a limit by
   * one pile. Example: eps 500 and piles of 200 messages give batches of 3 piles and 600 events.
   * Whatever remains after the loop is published at the end.
   */
  def publishQueue(pileQueue: mutable.Queue[CollectorMessagePile]) {

    val currentBatch = new ListArray[CollectorMessagePile](CollectorMessagePile.SCHEMA$)
    val preEncodeWriter = new SpecificDatumWriter[CollectorMessagePile](CollectorMessagePile.SCHEMA$)
    var events = 0
    var numOfPiles = 0
    var currentBatchSize = 16 // To handle underlying array serialization

    pileQueue foreach (pile => {
      events += pile.messages.size()
      numOfPiles = numOfPiles + 1
      currentBatch.add(pile)

      // Each pile is encoded once here only to measure its size; publishBatch encodes it again.
      currentBatchSize += getEncodedSize(preEncodeWriter, pile)

      if ((eps > 0 && events >= eps) || currentBatchSize >= maxRequestSize) {
        publishBatch(currentBatch, numOfPiles, events, currentBatchSize)
        // The ListArray is reused; this is possible because publishBatch has already sent the
        // piles before it returns.
        currentBatch.clear()
        currentBatchSize = 16
        events = 0
        numOfPiles = 0
      }
    })

    publishBatch(currentBatch, numOfPiles, events, currentBatchSize)
  }

  /**
   * batchByteSize is the estimate from publishQueue: it sizes the buffer and is reported as
   * messageSize, while encodedSize is the real length.
   */
  def publishBatch(pileBatch: ListArray[CollectorMessagePile], numOfPiles: Int, numOfEvents: Int, batchByteSize: Int) {
    if (pileBatch.size() == 0)
      return

    val bos = new ByteArrayOutputStream(batchByteSize)
    val encoder: BinaryEncoder = new BinaryEncoder(bos)

    val pilesWriter = new PreEncodedSpecificDatumWriter(bos, Schema.createArray(CollectorMessagePile.SCHEMA$))
    pilesWriter.write(pileBatch, encoder)
    val encodedPilesBytes = bos.toByteArray

    val additionalContext = Map("compressed" -> "true", "numOfPiles" -> numOfPiles.toString, "numOfEvents" -> numOfEvents.toString,
      "encodedSize" -> encodedPilesBytes.length.toString, "messageSize" -> batchByteSize.toString,
      "thresholdReached" -> (eps > 0 && numOfEvents >= eps).toString)

    // If produce throws, the warning is logged and the batch's piles are neither sent nor queued
    // again.
    var errorHappened = true
    try {
      journalProducer.produce(new PreEncodedArray(encodedPilesBytes), additionalContext)
      errorHappened = false
    } catch {
      case e: Exception => warn(e, "failed to publish to journal")
    }

    if (!errorHappened) {
      import scala.collection.JavaConversions._
      pileBatch.foreach { pile => send(pile) }
    }
  }

  /**
   * The caller must hold lock.
   */
  private def swap(): mutable.Queue[CollectorMessagePile] = {
    val oldContent = queue
    queue = new mutable.Queue[CollectorMessagePile]()
    queueDepth -= oldContent.size
    oldContent
  }

  private def getEncodedSize(writer: SpecificDatumWriter[CollectorMessagePile], pile: CollectorMessagePile): Int = {
    val bos = new ByteArrayOutputStream()
    val encoder: BinaryEncoder = new BinaryEncoder(bos)

    writer.write(pile, encoder)
    bos.toByteArray.length
  }
}

/**
 * Sends a pre-encoded batch as the publishMessagePiles request of the outbound collector protocol.
 */
class JournalProducer(protocolRegistry: ProtocolRegistry, transmitter: Transmitter) extends SpecificProducer(SpecificData.get().getProtocol(classOf[OutboundCollectorProtocol]), protocolRegistry, transmitter) {

  val methodName = "publishMessagePiles"

  /**
   * Each context entry is put before the call, and done() runs even when produce throws.
   */
  def produce(request: AnyRef, additional: Map[String, String]) {
    try {
      additional foreach (entry => put(entry._1, entry._2))
      produce(methodName, request)
    } finally {
      done()
    }
  }

  /**
   * Blocks proxy-style calls, so produce is the only way to publish.
   */
  override def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
    throw new UnsupportedOperationException("call produce directly")
  }

}

/**
   * Compression hook for the journal transmitter: flags compression as on and delegates compressing and
   * decompressing to the given helper, so the helper's own setting decides what happens to the bytes.
   */
  class JavaInflateCompresser(compressionHelper: CompressionHelper) extends HQCompressionWithFlagSupport(compressionHelper) {
    setCompressionOn(true)

    def compress(buff: ByteBuffer): ByteBuffer =
    {
      return compressionHelper.compress(buff)
    }

    def compress(bytes: Array[Byte]): Array[Byte] = {
      return compressionHelper.compress(bytes)
    }

    /**
     * The length is passed to the helper unchanged; this class does no sizing itself.
     */
    def decompress(compressedBytes: Array[Byte], length: Int): Array[Byte] = {
      return compressionHelper.decompress(compressedBytes, length)
    }

    def decompress(buff: ByteBuffer, length: Int): ByteBuffer = {
      return compressionHelper.decompress(buff, length)
    }

  }
