// Stand-in for the avrox InVMHornetQTransmitter, written from this project's calls.
package org.digitalresearch.avrox.messaging

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.List
import org.hornetq.api.core.TransportConfiguration
import org.hornetq.api.core.client._
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory
import scala.collection.JavaConversions._

/**
 * Sends each request as one HornetQ message to address through the in-VM server that extraConfig's
 * "server-id" names. The context's meta entries become string properties; with the compresser's flag
 * on the body goes through it and "compressed", "OriginalSize" and "CompressedSize" are set.
 */
class InVMHornetQTransmitter(address: String, extraConfig: java.util.Map[String, Object], durable: Boolean,
                             producerWindowSize: Int, compresser: HQCompressionWithFlagSupport) extends Transmitter {
  private var locator: ServerLocator = null
  private var session: ClientSession = null
  private var producer: ClientProducer = null

  def start() {
    locator = HornetQClient.createServerLocatorWithoutHA(new TransportConfiguration(classOf[InVMConnectorFactory].getName, extraConfig))
    locator.setProducerWindowSize(producerWindowSize)
    session = locator.createSessionFactory().createSession(false, true, true)
    producer = session.createProducer(address)
  }

  def stop() {
    session.close()
    locator.close()
  }

  def writeBuffers(context: MessagingContext, buffers: List[ByteBuffer]) = synchronized {
    // the journal was stopped and started again (re-registration): connect to its new server
    if (producer.isClosed) { stop(); start() }
    var body = new Array[Byte](buffers.map(_.remaining).sum)
    var offset = 0
    for (b <- buffers) { val n = b.remaining; b.get(body, offset, n); offset += n }

    val msg = session.createMessage(durable)
    for ((key, value) <- context.getMessageMeta) msg.putStringProperty(key.toString, Charset.forName("UTF-8").decode(value.duplicate).toString)
    if (compresser.isCompressionOn) {
      val originalSize = body.length
      body = compresser.compress(body)
      msg.putStringProperty("compressed", "true")
      msg.putIntProperty("OriginalSize", originalSize)
      msg.putIntProperty("CompressedSize", body.length)
    }
    msg.getBodyBuffer.writeBytes(body)
    producer.send(msg)
  }
}
