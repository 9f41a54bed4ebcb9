/*
 * Pipeline stage that stamps every message in a group with its blade's id, then passes the same
 * group to the output wires through send.
 */
package com.quavenor.scala.collector.blade

import com.quavenor.util.scala.pipeline.{Wire, Processor}
import com.quavenor.scala.collector.input.MessageGroup

class BladeMessageProcessor(blade: Blade)
    extends Processor[MessageGroup, MessageGroup] {

  def process(in: Wire[MessageGroup], messageGroup: MessageGroup,
              outs: Seq[Wire[MessageGroup]]) {
    messageGroup.messages.foreach(_.bladeId = blade.id)
    send(outs, messageGroup)
  }
}
