// Stand-in for the org.digitalresearch.avrox messaging API (transports, receivers, context, registry), written from this project's calls.
package org.digitalresearch.avrox.messaging

import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.{List, Map, HashMap}
import java.util.concurrent.ConcurrentHashMap
import org.apache.avro.Protocol
import org.apache.avro.util.Utf8

/** Carries a request's meta entries (name to UTF-8 bytes) from producer to transmitter. */
class MessagingContext {
  private val meta: Map[Utf8, ByteBuffer] = new HashMap[Utf8, ByteBuffer]
  def getMessageMeta: Map[Utf8, ByteBuffer] = meta
}

trait Transmitter {
  def start()
  def stop()
  def writeBuffers(context: MessagingContext, buffers: List[ByteBuffer])
}

trait Receiver {
  def dispatch(buffers: List[ByteBuffer])
}

trait Consumer {
  def consume(buffers: List[ByteBuffer])
}

/** A transmitter whose responses carry messages, handed to its receiver. */
trait ReceiverPiggybackTransmitter extends Transmitter {
  def addResponseMessageReceiver(receiver: Receiver)
}

/** Receives the messages piggybacked on the transmitter's responses and has the consumer decode them. */
class TransmitterReceiver(consumer: Consumer, transmitter: ReceiverPiggybackTransmitter) extends Receiver {
  transmitter.addResponseMessageReceiver(this)
  def dispatch(buffers: List[ByteBuffer]) { consumer.consume(buffers) }
  def stop() {}
}

/** A datum already encoded: the writer copies its bytes instead of encoding it. */
trait PreEncoded {
  def write(out: OutputStream)
}

/** The protocols in use by the producers and consumers built with it, by name. */
trait ProtocolRegistry {
  def register(protocol: Protocol)
}

class LocalProtocolRegistry extends ProtocolRegistry {
  private val protocols = new ConcurrentHashMap[String, Protocol]
  def register(protocol: Protocol) { protocols.put(protocol.getName, protocol) }
}
