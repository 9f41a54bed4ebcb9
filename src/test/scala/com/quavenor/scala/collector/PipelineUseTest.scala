/*
 * Runs library inputs, processors, a cache and a blade rebuilt from its persisted JSON inside
 * pipelines built by the test, with no running collector or service. Recorder is a pass-through
 * processor that stores each item it sees and sends it on, so it works both at the end of a
 * pipeline and between stages. Inputs run on their own threads, so results are read through
 * concurrent queues and polled with eventually.
 */
package com.quavenor.scala.collector

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMessagePile}
import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.blade.{Blade, LocalCatFileBlade}
import com.quavenor.scala.collector.cache.Cache
import com.quavenor.scala.collector.input.processor.StringToMessageConverter
import com.quavenor.scala.collector.input.{MessageGroup, Metadata}
import com.quavenor.scala.collector.processor.MessagePileValidator
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.pipeline.{Pipeline, Processor, Wire}
import org.apache.commons.configuration.MapConfiguration
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

/** The library inputs and processors, and a restored blade, in pipelines that a caller builds. */
class PipelineUseTest {
  class Recorder[T] extends Processor[T, T] {
    /**
     * A concurrent queue, because items arrive on input or pipeline threads while the test thread
     * reads them.
     */
    val items = new ConcurrentLinkedQueue[T]
    def process(in: Wire[T], item: T, outs: Seq[Wire[T]]) { items.add(item); send(item) }
  }
  /**
   * Reads through duplicate, which shares the bytes but has its own position, so decoding a
   * payload does not consume the message's buffer.
   */
  def text(m: CollectorMessage) = { val b = m.payload.duplicate; val a = new Array[Byte](b.remaining); b.get(a); new String(a, "UTF8") }
  def messages(groups: Recorder[MessageGroup]) = groups.items.toSeq.flatMap(_.messages)
  /**
   * Gives each message the host, category and name metadata that a real input would attach.
   */
  def message(s: String) = { val m = new StringToMessageConverter().createMessage(s); m.metadata = Metadata("localhost", "test", "t"); m }
  def pile(texts: String*) = { val p = new CollectorMessagePile; p.messages = new java.util.ArrayList(texts.map(message)); p }

  @Test
  def theCountInputCountsIntoASingletonPipeline() {
    val groups = new Recorder[MessageGroup]
    val input = new TheCountInput(5, "x")
    input.setBladePipeline(SingletonPipeline(groups))
    input.start
    new Thread(input).start()
    assertTrue(eventually(5000) { messages(groups).size == 5 })
    // Counting starts at zero: with 5 and "x" the payloads run from "0-x" to "4-x".
    assertEquals(Seq("0-x", "1-x", "2-x", "3-x", "4-x"), messages(groups).map(text))
    val source = messages(groups).head.metadata
    assertEquals(Seq("localhost", "generated", "count x 5 times"), Seq(source.host, source.category, source.name).map(_.toString))
  }

  @Test
  def rollingFileInputStartsOverAtTheEnd() {
    val file = File.createTempFile("rolling", ".log")
    val blade = new LocalCatFileBlade(null)
    // With multiline processing off, each line becomes its own message.
    blade.multilineProcessingEnabled = false
    val groups = new Recorder[MessageGroup]
    val input = new RollingFileInput(blade, file.getPath)
    input.setBladePipeline(SingletonPipeline(groups))
    input.start
    val thread = new Thread(input)
    // A daemon thread, so an input that keeps looping does not keep the JVM alive after the test.
    thread.setDaemon(true)
    thread.start()
    // the file is empty at first: it is waited on
    Thread.sleep(500)
    FileUtils.writeStringToFile(file, "a\nb\n")
    // Waits for at least five messages because the input restarts at the end of "a\nb\n": a, b, a,
    // b, a.
    assertTrue(eventually(5000) { messages(groups).size >= 5 })
    input.stop
    assertEquals(Seq("a", "b", "a", "b", "a"), messages(groups).take(5).map(text))
  }

  @Test
  def aRestoredCatBladeKeepsItsMultilineSettings() {
    val file = File.createTempFile("cat", ".log")
    FileUtils.writeStringToFile(file, "Hello world\n42 is the answer\n")
    val saved = new LocalCatFileBlade(null)
    saved.configure(Map("fileName" -> file.getPath, "multilineProcessingEnabled" -> "false"))
    // as BladeManager.localConfigure restores it
    val groups = new Recorder[MessageGroup]
    // Built the way a restart rebuilds a blade, from the JSON the first blade persisted.
    val blade = Blade(null, saved.toLocalConfiguration, SingletonPipeline(groups))
    blade.localConfigure(saved.toLocalConfiguration)
    blade.start
    // Two separate messages show that the persisted multilineProcessingEnabled "false" survived
    // the rebuild.
    try assertTrue(eventually(5000) { messages(groups).map(text) == Seq("Hello world", "42 is the answer") })
    finally blade.stop(1000)
  }

  @Test
  def pilesPassTheValidatorAndTheThrottlerKeepsTheRate() {
    val settings = new MapConfiguration(new java.util.HashMap[String, Object]())
    settings.setProperty("collector.pipeline.maxEps", "20")
    val throttler = new MessageThrottler(settings)
    val piles = new Recorder[CollectorMessagePile]
    val pipeline = new Pipeline[CollectorMessagePile]
    // Piles pass the validator first, then the throttler, then the recorder.
    pipeline.connect(new MessagePileValidator, throttler)
    pipeline.connect(throttler, piles)
    // Feeding a pile with << returns only after the pile has passed every stage, so the elapsed
    // time includes any throttling wait.
    def millisToPass(p: CollectorMessagePile) = { val start = System.currentTimeMillis; pipeline << p; System.currentTimeMillis - start }
    val first = pile(Seq.fill(10)("m"): _*)
    millisToPass(first)
    // 10 events at 20 per second: the next pile waits out the rest of half a second.
    assertTrue(millisToPass(pile("m")) >= 400)
    // Changed after the throttler was built, so the throttler rereads the setting; at 0 it does
    // not wait.
    settings.setProperty("collector.pipeline.maxEps", "0")
    assertTrue(millisToPass(pile("m")) < 100)
    // The recorder gets the same pile object the test fed in.
    assertSame(first, piles.items.peek)
    assertEquals(3, piles.items.size)

    // the pipeline's thread, interrupted while the throttler waits, still sees its interrupt
    settings.setProperty("collector.pipeline.maxEps", "1")
    var interrupted = false
    val sender = new Thread { override def run() { pipeline << pile("m"); interrupted = Thread.currentThread.isInterrupted } }
    sender.start()
    Thread.sleep(200)
    // The assertion needs the interrupt flag still set on the sender thread after << returns.
    sender.interrupt()
    sender.join(5000)
    assertTrue(interrupted)
  }

  @Test
  def cachePassesMessagesOnAndReplaysThemToItsPipeline() {
    val dir = tempDir("cache")
    val cache = new Cache[CollectorMessage]("messages", CollectorMessage.SCHEMA$)
    cache.setCacheFile(new File(dir, "messageOfflineCache"))
    cache.threadPool = new ManagedThreadPool(16, 1, 1, 1000, "cache", true)
    // Scala evaluates the right-hand side once for each name, so passed and replayed are two
    // distinct recorders.
    val passed, replayed = new Recorder[CollectorMessage]
    cache.setPipeline(SingletonPipeline(replayed))
    val pipeline = new Pipeline[CollectorMessage]
    pipeline.connect(cache, passed)
    Seq("one", "two").foreach(s => pipeline << message(s))
    // Checked without waiting: the cache passes each message on synchronously.
    assertEquals(Seq("one", "two"), passed.items.toSeq.map(text))

    cache.processMessages
    // After replay, both messages reach the cache's own pipeline and the directory holds only the
    // cache file.
    assertTrue(eventually(5000) { replayed.items.size == 2 && dir.list.toSeq == Seq("messageOfflineCache") })
    assertEquals(Seq("one", "two"), replayed.items.toSeq.map(text))
  }
}
