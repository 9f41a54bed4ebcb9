/*
 * Groups incoming message groups into piles through an Aggregator, sized by remote configuration
 * settings, and hands finished piles to send. The aggregator field is shared by process, stop and
 * a configuration listener that stops and rebuilds it when the piling settings change.
 */
package com.quavenor.scala.collector.processor

import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMessagePile}
import com.quavenor.scala.collector.RemoteConfiguration
import com.quavenor.scala.collector.input.MessageGroup
import com.quavenor.util.scala.Aggregator
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.{Processor, Wire}
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

class MessagePiler(configuration: RemoteConfiguration) extends Processor[MessageGroup, CollectorMessagePile] with Logging {

  def createPile: CollectorMessagePile = {
    val pile = new CollectorMessagePile
    // Preallocates room for maxMessageCount messages, 100 unless configured.
    pile.messages = new GenericData.Array[CollectorMessage](maxMessageCount, Schema.createArray(CollectorMessage.SCHEMA$))
    pile
  }

  def windowSizeMillis: Long = configuration.getLong("collector.pipeline.windowSizeMillis", 1000L)

  def maxMessageCount: Int = configuration.getInt("collector.pipeline.maxMessageCount", 100)

  private def createAggregator: Aggregator[MessageGroup, CollectorMessagePile] =
    new Aggregator[MessageGroup, CollectorMessagePile](
      windowSizeMillis,
      maxMessageCount,
      "Message", "MessagePiles",
      (messageGroup, pile) => {
        val messages = pile.messages
        messageGroup.messages.foreach(messages.add)
        // Reports how many messages were added back to the aggregator, e.g. 3 for a three-message
        // group.
        messageGroup.messages.size
      },
      createPile,
    send
    )

  var aggregator: Aggregator[MessageGroup, CollectorMessagePile] = _

  // Rebuild the aggregator whenever the piling settings change
  configuration.listenMultiple(
    "collector.pipeline.windowSizeMillis" ::
    "collector.pipeline.maxMessageCount" ::
    "collector.pipeline.minMessageCount" :: Nil, () => {
    // Stops the old aggregator, then builds one with the new settings, since both getters read the
    // configuration on each call.
    aggregator.stop()
    aggregator = createAggregator
  })

  // Assigned during construction, so process has an aggregator from the start.
  aggregator = createAggregator

  /**
   * Message groups are handed to the aggregator
   */
  override def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[CollectorMessagePile]]): Unit = {
    aggregator.in(messageGroup)
  }

  override def stop {
    aggregator.flush()
  }
}
