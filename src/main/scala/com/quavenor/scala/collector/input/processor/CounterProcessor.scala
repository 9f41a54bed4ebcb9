/*
 * Stamps each message of a group, in place, with a running number from one counter shared across
 * all groups, then forwards the same group down the pipeline.
 */
package com.quavenor.scala.collector.input.processor

import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.scala.collector.input.MessageGroup
import com.quavenor.util.scala.pipeline.{Processor, Wire}
import java.util.concurrent.atomic.AtomicInteger

class CounterProcessor extends Processor[MessageGroup, MessageGroup] {
  /**
   * Starts at 0 and is never reset, so a group of three following a group of two gets counts 2, 3
   * and 4.
   */
  val counter = new AtomicInteger(0)

  def process(messageGroup: MessageGroup): MessageGroup = {
    // do it in place on the existing messages.
    messageGroup.messages.foreach((message: CollectorMessage) =>
      message.count = counter.getAndIncrement())

    messageGroup
  }

  def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]) {
    send(process(messageGroup))
  }
}
