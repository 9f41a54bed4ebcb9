/*
 * Sets the metadata of every message in a group, in place, to the metadata of the input given at
 * construction, then forwards the same group.
 */
package com.quavenor.scala.collector.input.processor

import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.scala.collector.input.{Input, MessageGroup}
import com.quavenor.util.scala.pipeline.{Processor, Wire}

class SourceAdderProcessor(input: Input[_]) extends Processor[MessageGroup, MessageGroup] {
  def process(messageGroup: MessageGroup): MessageGroup = {
    // do it in place on the existing messages.
    messageGroup.messages.foreach((message: CollectorMessage) =>
      message.metadata = input.metadata)

    messageGroup
  }
  /**
   * The incoming wire and the outs are not used; the updated group goes to send.
   */
  def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]) {
    send(process(messageGroup))
  }
}
