/*
 * Checks that each message's remaining payload bytes match its declared payloadSize, then forwards
 * the whole group unchanged through send.
 */
package com.quavenor.scala.collector.processor

import com.quavenor.scala.collector.input.MessageGroup
import com.quavenor.util.scala.pipeline.{Processor, Wire}

class MessageValidator extends Processor[MessageGroup, MessageGroup] {
  def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]): Unit = {

    messageGroup.messages.foreach(message => {
      // Counts the bytes between position and limit, e.g. position 4 and limit 20 give 16.
      val payloadSize = message.payload.limit() - message.payload.position()
      assert(payloadSize == message.payloadSize,
        "Bad payload size: '%d' != '%d'".format(payloadSize, message.payloadSize))
    })

    send(messageGroup)
  }
}
