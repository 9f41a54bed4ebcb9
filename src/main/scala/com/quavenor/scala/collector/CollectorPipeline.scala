/*
 * Builds a pipeline in which message groups go from a MessageValidator to a MessagePiler and then
 * to a PilePublisher, which gets the journal, configuration and protocol registry. start and stop
 * flip one atomic flag, so only the first of repeated calls acts.
 */
package com.quavenor.scala.collector

import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.scala.collector.input.MessageGroup
import com.quavenor.scala.collector.processor.{PilePublisher, MessageValidator, MessagePiler}
import com.quavenor.util.Util
import com.quavenor.util.scala.pipeline.Pipeline
import org.digitalresearch.avrox.messaging.ProtocolRegistry

/**
 * This is the main production pipeline where message groups are
 * validated, piled and published for shipping to the back-end.
 */
class CollectorPipeline(outboundCollectorProtocol: OutboundCollectorProtocol,
                        journal: HornetQJournal,
                        configuration: RemoteConfiguration,
                        protocolRegistry: ProtocolRegistry) {

  private val _running = new AtomicBoolean(false)

  private val piler = new MessagePiler(configuration)

  private val publisher = new PilePublisher(journal, configuration, protocolRegistry)

  val pipeline = new Pipeline[MessageGroup]
  pipeline.connect(new MessageValidator(), piler)
  pipeline.connect(piler, publisher)

  def start = {
    // Only the publisher is started here, though stop also stops the piler.
    if (_running.compareAndSet(false, true)) {
      if (publisher != null) publisher.start
    }
  }

  def stop = {
    if (_running.compareAndSet(true, false)) {
      // Waits 100 ms, then stops the piler before the publisher.
      Util.sleep(100)
      if (piler != null) piler.stop
      if (publisher != null) publisher.stop
    }
  }
}
