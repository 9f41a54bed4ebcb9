/*
 * Turns each incoming string into a collector message stamped with the current time, plain format
 * and UTF8 encoding, with the text carried as UTF-8 bytes; strings over a configured limit are cut
 * down first, with a warning logged.
 */
package com.quavenor.scala.collector.input.processor

import java.nio.ByteBuffer

import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.pipeline.{Processor, Wire}
import org.apache.avro.util.Utf8

class StringToMessageConverter extends Processor[String, CollectorMessage] with ModuleConfiguration with Logging {
  /**
   * Read from the module configuration key message.maxSize, with 2097152 as the default.
   */
  val maxMessageSize = config.getInt("message.maxSize", 2097152)

  def createMessage(s: String): CollectorMessage = {
    val message = new CollectorMessage
    message.messageTime = System.currentTimeMillis
    message.format = new Utf8("plain")
    message.encoding = new Utf8("UTF8")
    // The limit is checked against the character count, so with a limit of 5 the string abcdefg
    // becomes abcde.
    val realMsg = if (s.length > maxMessageSize) {
      warn("Message size %d greater than maxMessageSize, truncate it.".format(s.length))
      s.substring(0, maxMessageSize)
    } else {
      s
    }

    val bytes = realMsg.getBytes("UTF8")
    // This is the byte length after encoding, which is larger than the character count when the
    // text has non-ASCII characters.
    message.payloadSize = bytes.length
    message.payload = ByteBuffer.wrap(bytes)
    message
  }

  override def process(in: Wire[String], s: String, outs: Seq[Wire[CollectorMessage]]) {
    send(createMessage(s))
  }
}
