// Stand-in for the avrox SpecificProducer/SpecificConsumer, written from this project's calls. Wire layout of one message, Avro 1.4.1 binary:
//   meta: map<bytes> (the context's meta entries) | message name: string |
//   each request parameter in protocol order, encoded with its schema (a PreEncoded datum is copied in as its bytes).
package org.digitalresearch.avrox.messaging

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.{List, Map}
import org.apache.avro.{Protocol, Schema}
import org.apache.avro.generic.{GenericDatumReader, GenericDatumWriter}
import org.apache.avro.io.{BinaryEncoder, DecoderFactory}
import org.apache.avro.ipc.{ByteBufferInputStream, ByteBufferOutputStream}
import org.apache.avro.specific.{SpecificData, SpecificDatumReader}
import org.apache.avro.util.Utf8
import org.digitalresearch.avrox.io.PreEncodedSpecificDatumWriter
import scala.collection.JavaConversions._

object SpecificProducer {
  val metaSchema = Schema.createMap(Schema.create(Schema.Type.BYTES))

  /** A proxy of the protocol interface: each call is encoded and transmitted. */
  def getClient[T](iface: Class[T], registry: ProtocolRegistry, transmitter: Transmitter): T =
    Proxy.newProxyInstance(iface.getClassLoader, Array[Class[_]](iface),
      new SpecificProducer(SpecificData.get.getProtocol(iface), registry, transmitter)).asInstanceOf[T]
}

class SpecificProducer(protocol: Protocol, registry: ProtocolRegistry, transmitter: Transmitter) extends InvocationHandler {
  registry.register(protocol)
  private val context = new ThreadLocal[MessagingContext] { override def initialValue = new MessagingContext }

  /** Adds a meta entry to this thread's context for the next produce. */
  def put(key: String, value: String) {
    context.get.getMessageMeta.put(new Utf8(key), Charset.forName("UTF-8").encode(value))
  }

  /** Clears this thread's context. */
  def done() { context.remove() }

  def produce(messageName: String, args: AnyRef*) {
    val out = new ByteBufferOutputStream
    val encoder = new BinaryEncoder(out)
    new GenericDatumWriter[Map[Utf8, ByteBuffer]](SpecificProducer.metaSchema).write(context.get.getMessageMeta, encoder)
    encoder.writeString(messageName)
    val params = protocol.getMessages.get(messageName).getRequest.getFields
    for (i <- 0 until params.size) new PreEncodedSpecificDatumWriter(out, params.get(i).schema).write(args(i), encoder)
    encoder.flush()
    transmitter.writeBuffers(context.get, out.getBufferList)
  }

  def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
    produce(method.getName, (if (args == null) Array[AnyRef]() else args): _*)
    null
  }
}

/** Decodes messages in the producer's layout and calls the same-named method of the handler. */
class SpecificConsumer[T](iface: Class[T], registry: ProtocolRegistry, handler: T) extends Consumer {
  private val protocol = SpecificData.get.getProtocol(iface)
  registry.register(protocol)

  def consume(buffers: List[ByteBuffer]) {
    val in = DecoderFactory.defaultFactory.createBinaryDecoder(new ByteBufferInputStream(buffers), null)
    new GenericDatumReader[AnyRef](SpecificProducer.metaSchema).read(null, in)
    val name = in.readString(null).toString
    val args = protocol.getMessages.get(name).getRequest.getFields.map(f => new SpecificDatumReader[AnyRef](f.schema).read(null, in))
    iface.getMethods.find(_.getName == name).get.invoke(handler, args: _*)
  }
}
