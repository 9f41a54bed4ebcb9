// Plain stand-in for the collector service's receiver, which cannot be had here, written from the
// collector's CommonsHTTPTransmitter: requests and piggybacked replies go through the avrox stand-in.
package stubservice

import java.io.{ByteArrayOutputStream, DataOutputStream}
import java.nio.ByteBuffer
import java.util.{Collections, List => JList}
import java.util.zip.{DeflaterOutputStream, InflaterInputStream}
import com.quavenor.interchange.collector.v1._
import com.sun.net.httpserver.HttpExchange
import org.apache.commons.io.IOUtils
import org.codehaus.jackson.node.ObjectNode
import org.digitalresearch.avrox.messaging._
import scala.collection.JavaConversions._

class Receiver(service: Service) {
  import service._
  val registry = new LocalProtocolRegistry

  /**
   * Request: one deflated OutboundCollectorProtocol message. Reply: message count (int), then each
   * queued InboundCollectorProtocol message as byte count (int) and bytes; deflated if accepted.
   */
  def receive(ex: HttpExchange): Reply = {
    val h = ex.getRequestHeaders
    val id = h.getFirst("Collector-Id")
    val c = authorized(id, h.getFirst("Collector-Key"))
    if (c == null) return Reply(401)
    val in = if (h.getFirst("Content-Encoding") == "deflate") new InflaterInputStream(ex.getRequestBody) else ex.getRequestBody
    val request = ByteBuffer.wrap(IOUtils.toByteArray(in))

    val replies = new java.util.ArrayList[Array[Byte]]
    val out = SpecificProducer.getClient(classOf[InboundCollectorProtocol], registry, new Transmitter {
      def start() {}
      def stop() {}
      def writeBuffers(context: MessagingContext, buffers: JList[ByteBuffer]) {
        val bytes = new ByteArrayOutputStream
        buffers.foreach(b => bytes.write(array(b)))
        replies.add(bytes.toByteArray)
      }
    })

    if (stateOf(c) != "active") {
      out.deactivate(stateOf(c) == "deleted" || c.path("goaway").asBoolean)
    } else {
      new SpecificConsumer(classOf[OutboundCollectorProtocol], registry, new Handler(id, c, out)).consume(Collections.singletonList(request))
      val told = pending.remove(id).getOrElse(Set[String]())
      if (told("collector")) out.configureCollector(collectorConfiguration(c))
      if (told("blades")) out.configureBlades(bladeConfigurations(c))
    }

    val deflate = Option(h.getFirst("Accept-Encoding")).exists(_.contains("deflate"))
    val bytes = new ByteArrayOutputStream
    val data = new DataOutputStream(if (deflate) new DeflaterOutputStream(bytes) else bytes)
    data.writeInt(replies.size)
    replies.foreach { r => data.writeInt(r.length); data.write(r) }
    data.close()
    Reply(200, bytes.toByteArray, deflate)
  }

  def pairs(o: ObjectNode): JList[KeyValuePair] = o.getFields.map { f =>
    val pair = new KeyValuePair
    pair.key = f.getKey
    pair.value = f.getValue.asText
    pair
  }.toList

  def collectorConfiguration(c: ObjectNode) = {
    val conf = new CollectorConfiguration
    conf.configuration = pairs(c.`with`("properties"))
    conf
  }

  def bladeConfigurations(c: ObjectNode): JList[BladeConfiguration] = c.path("blades").getElements.map { b =>
    val blade = new BladeConfiguration
    blade.bladeId = b.get("bladeId").asLong
    blade.bladeType = b.get("bladeType").asInt
    blade.bladeName = b.get("bladeName").asText
    blade.configuration = pairs(b.get("configuration").asInstanceOf[ObjectNode])
    blade
  }.toList

  def array(b: ByteBuffer) = { val a = new Array[Byte](b.remaining); b.duplicate.get(a); a }

  def oneLine(s: String) = s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")

  /** Handles one decoded request of the collector with this id: logs data, queues replies. */
  class Handler(id: String, c: ObjectNode, out: InboundCollectorProtocol) extends OutboundCollectorProtocol {
    def hello() { out.ack("Hello %s, collector %s".format(c.get("name").asText, id)) }

    def getConfig() { tell(id, "collector"); tell(id, "blades") }

    def publishMessagePile(pile: CollectorMessagePile) {
      pile.messages.foreach { m =>
        log("messages.log", "collector=%s blade=%d host=%s name=%s category=%s time=%d count=%d payload=%s".format(id,
          m.bladeId, m.metadata.host, m.metadata.name, m.metadata.category, m.messageTime, m.count,
          oneLine(new String(array(m.payload), m.encoding.toString))))
      }
    }

    def publishMessagePiles(piles: JList[CollectorMessagePile]) { piles.foreach(publishMessagePile) }

    def beat(hb: CollectorHeartbeat) = "status=%s timestamp=%d blades=[%s]".format(hb.status, hb.timestamp,
      hb.heartbeatForBlades.map(b => "%d:%s@%d".format(b.id, b.status, b.heartbeat)).mkString(", "))

    def sendHeartbeat(hb: CollectorHeartbeat) { log("heartbeats.log", "collector=%s %s".format(id, beat(hb))) }

    def sendMetric(m: CollectorMetric) {
      def list(l: JList[_ <: AnyRef]) = l.map(_.toString).mkString(", ")
      log("metrics.log", "collector=%s timestamp=%d blades=[%s] long=[%s] double=[%s] string=[%s] heartbeat: %s".format(id,
        m.timestamp, m.bladeIdsForCollector.mkString(", "), list(m.longMetrics), list(m.doubleMetrics),
        list(m.stringMetrics), beat(m.heartbeat)))
    }
  }
}
