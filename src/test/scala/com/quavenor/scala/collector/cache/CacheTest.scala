/*
 * Writes cache files the way a Cache stores them and checks that they are replayed. One test
 * leaves a pile and a message in a registered home's data directory, then starts a collector
 * against the running service, which must log both payloads. The other runs CacheProcessor
 * directly through a pipeline whose only processor throws while a flag is set, to show how a file
 * that fails is kept and retried.
 */
package com.quavenor.scala.collector.cache

import java.io.File
import java.nio.ByteBuffer
import java.util.Collections

import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMessagePile, CollectorMetadata}
import com.quavenor.scala.collector.{Collector, LocalStateManager}
import com.quavenor.scala.collector.Fixture._
import com.quavenor.scala.collector.auth.{CollectorRegistrationManager, PropertiesCollectorCredentialStore}
import com.quavenor.util.scala.pipeline.{Pipeline, Processor, Wire}
import org.apache.avro.Schema
import org.junit.Assert._
import org.junit.Test

class CacheTest {
  /**
   * Builds a plain UTF-8 message with host h, name n and category c; time and count are left
   * unset, and the service logs them as 0.
   */
  def message(payload: String) = {
    val m = new CollectorMessage
    m.format = "plain"
    m.encoding = "UTF-8"
    m.payload = ByteBuffer.wrap(payload.getBytes("UTF-8"))
    m.payloadSize = m.payload.remaining
    m.metadata = new CollectorMetadata
    m.metadata.host = "h"
    m.metadata.category = "c"
    m.metadata.name = "n"
    m
  }

  def pile(m: CollectorMessage) = { val p = new CollectorMessagePile; p.messages = Collections.singletonList(m); p }

  /** Writes item to the cache file the way a Cache stores it. */
  def leave[T](name: String, schema: Schema, file: File, item: T) {
    val cache = new Cache[T](name, schema)
    cache.setCacheFile(file)
    cache.store(item)
    // Closes the cache's stream so that the file is complete before a CacheProcessor or a
    // collector reads it.
    cache.out.close()
  }

  @Test
  def pilesAndMessagesLeftInTheCacheFilesAreSentWhenTheCollectorGoesOnline() {
    val service = new RunningService()
    val home = tempDir("home")
    val state = new LocalStateManager(home)
    state.init
    // an earlier run registered this home
    new CollectorRegistrationManager(service.url + "/rest", new PropertiesCollectorCredentialStore(state.credentialsDir),
      new PropertiesCollectorCredentialStore(state.preRegistrationDir), state)
      .registerCommandline(Collector.MAIN_CREDENTIAL_ALIAS, email, password, "cache")
    // pilesOfflineCache and messageOfflineCache in the collector data directory are the files the
    // collector must replay when it starts.
    leave("piles", CollectorMessagePile.SCHEMA$, new File(state.collectorDataDir, "pilesOfflineCache"), pile(message("cached pile")))
    leave("messages", CollectorMessage.SCHEMA$, new File(state.collectorDataDir, "messageOfflineCache"), message("cached message"))

    startCollector("home" -> home.getPath, "url" -> service.url)
    assertTrue(eventually(10000)(Seq("cached pile", "cached message").forall(p =>
      service.lines("messages.log").exists(_.endsWith("host=h name=n category=c time=0 count=0 payload=" + p)))))
    // After replay the data directory holds both cache names again beside the journal's entries,
    // and no other entry such as a cacheError file.
    assertTrue(eventually(5000)(state.collectorDataDir.list.toSet == Set("binding", "journal", "large-messages",
      "pilesOfflineCache", "messageOfflineCache")))
  }

  @Test
  def aFileThatCannotBeSentIsKeptAndRetriedAfterTheNextOneWentThrough() {
    val dir = tempDir("cache")
    var sent = Seq[String]()
    var failing = true
    val pipeline = new Pipeline[CollectorMessage]
    pipeline.connect(new Processor[CollectorMessage, CollectorMessage] {
      def process(in: Wire[CollectorMessage], m: CollectorMessage, outs: Seq[Wire[CollectorMessage]]) {
        // Throws while failing is set, in place of an unreachable service.
        if (failing) throw new IllegalStateException("offline")
        sent :+= new String(m.payload.array, "UTF-8")
      }
    }, new com.quavenor.util.scala.pipeline.DevNull)
    def run(payload: String) {
      // Each run writes its own file, so a file kept from an earlier run is still there.
      val file = new File(dir, "m-offlineCache-" + payload)
      leave("m", CollectorMessage.SCHEMA$, file, message(payload))
      new CacheProcessor("m", file, CollectorMessage.SCHEMA$, pipeline).run()
    }
    run("1")
    // The file that could not be sent is kept under its name plus -cacheError.
    assertEquals(Set("m-offlineCache-1-cacheError"), dir.list.toSet)
    failing = false
    run("2")
    // The run for 2 sends its own file first and the kept file 1 after it; both files are then
    // removed.
    assertEquals(Seq("2", "1"), sent)
    assertEquals(0, dir.list.length)

    // a bare relative name, like the default one, is replayed from the working directory
    val relative = new File("m-offlineCache-3")
    leave("m", CollectorMessage.SCHEMA$, relative, message("3"))
    new CacheProcessor("m", relative, CollectorMessage.SCHEMA$, pipeline).run()
    assertEquals(Seq("2", "1", "3"), sent)
    // Once it has been sent, the relative file is deleted from the working directory.
    assertFalse(relative.exists)
  }
}
