/*
 * Passes each message pile unchanged to send, with no checks of its own, so piles flow straight
 * through.
 */
package com.quavenor.scala.collector.processor

import com.quavenor.interchange.collector.v1.CollectorMessagePile
import com.quavenor.util.scala.pipeline.{Processor, Wire}

class MessagePileValidator extends Processor[CollectorMessagePile, CollectorMessagePile] {
  def process(in: Wire[CollectorMessagePile], pile: CollectorMessagePile, outs: Seq[Wire[CollectorMessagePile]]): Unit = {
    send(pile)
  }
}
