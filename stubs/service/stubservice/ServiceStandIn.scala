// Plain stand-in for the collector service, which cannot be had here: its REST registry, its receiver
// and a small admin surface, written from the collector's own calls. State is kept in one folder.
package stubservice

import java.io.{File, FileWriter}
import java.net.{InetSocketAddress, URLDecoder}
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.Executors
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.apache.commons.io.IOUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ObjectNode
import scala.collection.JavaConversions._
import scala.collection.mutable

// Start: java -cp "target/collector-1.0-SNAPSHOT.jar:target/lib/*" stubservice.ServiceStandIn --port 23660 --dir /tmp/svc
//        --login user@example.com:secret [--login ...]
object ServiceStandIn {
  def main(args: Array[String]) {
    var port = 23660
    var dir = new File("service-state")
    var logins = Map[String, String]()
    args.grouped(2).foreach {
      case Array("--port", p) => port = p.toInt
      case Array("--dir", d) => dir = new File(d)
      case Array("--login", l) if l.contains(":") => logins += l.substring(0, l.indexOf(':')) -> l.substring(l.indexOf(':') + 1)
      case _ =>
        println("Usage: ServiceStandIn [--port 23660] [--dir folder] --login email:password [--login ...]")
        sys.exit(1)
    }
    val server = start(port, new Service(dir, logins))
    println("Service stand-in at http://127.0.0.1:%d, state in %s".format(server.getAddress.getPort, dir.getAbsolutePath))
  }

  /** Serves the service on 127.0.0.1 at the port (0: any free one). */
  def start(port: Int, service: Service): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", service)
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }
}

case class Reply(status: Int, body: Array[Byte] = Array(), deflated: Boolean = false)

class Service(val dir: File, logins: Map[String, String]) extends HttpHandler {
  val BladeTypes = Seq("LocalFileTail", "LocalFileCat", "SshFileTail", "Syslog", "LocalWildcard", "WinEventsLog")
  val mapper = new ObjectMapper
  val random = new SecureRandom
  dir.mkdirs()
  val stateFile = new File(dir, "state.json")
  val state = if (stateFile.exists) mapper.readTree(stateFile).asInstanceOf[ObjectNode] else mapper.createObjectNode
  def collectors = state.`with`("collectors")
  def preregs = state.`with`("preregistrations")
  /** What each collector is still to be told on its next receiver request: "collector", "blades". */
  val pending = mutable.Map[String, mutable.Set[String]]()
  val receiver = new Receiver(this)

  def handle(ex: HttpExchange) {
    val path = ex.getRequestURI.getPath
    val p = params(ex.getRequestURI.getRawQuery)
    val post = ex.getRequestMethod == "POST"
    val reply = try this.synchronized {
      path.split("/").toList match {
        case List("", "rest", "registry", op) => if (post == (op == "create-file-blades")) registry(op, p, ex) else Reply(405)
        case List("", "receiver", "v1", "collector") if post => receiver.receive(ex)
        case List("", "admin", op) => if (post == (op != "state")) admin(op, p, ex) else Reply(405)
        case _ => Reply(404)
      }
    } catch {
      case e: Exception => e.printStackTrace(); text(500, e.toString)
    }
    if (reply.deflated) ex.getResponseHeaders.set("Content-Encoding", "deflate")
    ex.getResponseHeaders.set("Content-Type", if (path.startsWith("/receiver")) "application/octet-stream" else "text/plain")
    ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty) -1 else reply.body.length)
    if (reply.body.nonEmpty) ex.getResponseBody.write(reply.body)
    ex.close()
  }

  def params(query: String): Map[String, String] =
    Option(query).getOrElse("").split("&").filter(_.contains("=")).map { kv =>
      val Array(k, v) = kv.split("=", 2)
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap

  def text(status: Int, s: String) = Reply(status, s.getBytes("UTF-8"))
  def body(ex: HttpExchange) = IOUtils.toString(ex.getRequestBody, "UTF-8")
  def token(n: Int, alphabet: String) = (1 to n).map(_ => alphabet.charAt(random.nextInt(alphabet.length))).mkString
  def nextId(counter: String) = { val n = state.path(counter).asLong(1); state.put(counter, n + 1); n }
  def stateOf(c: JsonNode) = c.get("state").asText

  def save() {
    val tmp = new File(dir, "state.json.tmp")
    mapper.writerWithDefaultPrettyPrinter.writeValue(tmp, state)
    tmp.renameTo(stateFile)
  }

  def log(file: String, line: String) {
    val out = new FileWriter(new File(dir, file), true)
    try out.write("%tFT%<tT.%<tL %s%n".format(new Date, line)) finally out.close()
  }

  /** The collector with the given id and key, or null. */
  def authorized(id: String, key: String): ObjectNode = collectors.get(id) match {
    case c: ObjectNode if key != null && c.get("key").asText == key => c
    case _ => null
  }

  def createCollector(name: String, email: String): String = {
    val id = nextId("nextCollectorId").toString
    val c = collectors.putObject(id)
    c.put("key", token(32, "0123456789abcdef"))
    c.put("name", name)
    c.put("email", email)
    c.put("state", "active")
    c.putObject("properties")
    c.putArray("blades")
    id
  }

  def credentials(id: String) = id + ":" + collectors.get(id).get("key").asText

  /** The sources file format: {"blades": [{"name": .., "type": <name or id>, <key>: <value>, ..}, ..]}. */
  def replaceBlades(c: ObjectNode, json: String) {
    val old = c.path("blades").getElements.toList
    val blades = mapper.createArrayNode
    val list = mapper.readTree(json).path("blades")
    require(list.isArray, "no \"blades\" array")
    for (b <- list.getElements) {
      val name = b.path("name").asText
      val t = b.path("type")
      val bladeType = if (t.isNumber) t.asInt else BladeTypes.indexOf(t.asText)
      require(name.nonEmpty && BladeTypes.isDefinedAt(bladeType), "blade needs a name and a known type: " + b)
      val same = old.find(o => o.get("bladeName").asText == name && o.get("bladeType").asInt == bladeType)
      val blade = blades.addObject
      blade.put("bladeId", same.map(_.get("bladeId").asLong).getOrElse(nextId("nextBladeId")))
      blade.put("bladeType", bladeType)
      blade.put("bladeName", name)
      val conf = blade.putObject("configuration")
      for (f <- b.getFields if f.getKey != "name" && f.getKey != "type")
        conf.put(f.getKey, if (f.getValue.isTextual) f.getValue.asText else f.getValue.toString)
    }
    c.put("blades", blades)
  }

  def tell(id: String, what: String) { pending.getOrElseUpdate(id, mutable.Set()) += what }

  def registry(op: String, p: Map[String, String], ex: HttpExchange): Reply = op match {
    case "ping" => text(200, "pong")

    case "register" =>
      val (email, name) = (p.getOrElse("email", ""), p.getOrElse("collectorName", ""))
      if (logins.get(email) != Some(p.getOrElse("password", null))) Reply(401)
      else if (name.isEmpty) text(400, "collectorName missing")
      else if (collectors.getElements.exists(c => c.get("email").asText == email && c.get("name").asText == name &&
                                                  stateOf(c) != "deleted")) Reply(409)
      else { val id = createCollector(name, email); save(); text(200, credentials(id)) }

    case "check" =>
      if (!p.contains("key")) Reply(401)
      else if (collectors.get(p.getOrElse("id", "")) == null) Reply(404)
      else if (authorized(p("id"), p("key")) == null) text(200, "invalidKey")
      else text(200, Map("active" -> "true", "deactivated" -> "deactivated", "deleted" -> "none")(stateOf(collectors.get(p("id")))))

    case "unregister" =>
      if (authorized(p.getOrElse("id", ""), p.getOrElse("key", null)) == null) Reply(401)
      else { collectors.remove(p("id")); save(); text(200, "true") }

    case "get-preregistration" =>
      var code = token(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
      while (preregs.has(code)) code = token(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")
      val key = token(32, "0123456789abcdef")
      preregs.putObject(code).put("key", key)
      save()
      text(200, code + ":" + key)

    case "check-preregistration" =>
      val pre = preregs.path(p.getOrElse("activation", ""))
      if (pre.isMissingNode || pre.get("key").asText != p.getOrElse("key", "")) Reply(410)
      else if (!pre.has("collector")) Reply(204)
      else if (collectors.has(pre.get("collector").asText)) text(200, credentials(pre.get("collector").asText))
      else Reply(410)

    case "create-file-blades" =>
      val c = authorized(p.getOrElse("id", ""), p.getOrElse("key", null))
      if (c == null) Reply(401)
      else try { replaceBlades(c, body(ex)); save(); tell(p("id"), "blades"); text(200, "true") }
      catch { case e: Exception => text(400, "Invalid sources: " + e.getMessage) }

    case _ => Reply(404)
  }

  /**
   * POST /admin/activate?code=&name=[&email=], /admin/deactivate?id=[&goaway=true],
   * /admin/reactivate?id=, /admin/delete?id=, /admin/rekey?id=, /admin/property?id=&key=&value=,
   * /admin/blades?id= (sources file as body); GET /admin/state.
   */
  def admin(op: String, p: Map[String, String], ex: HttpExchange): Reply = {
    val id = p.getOrElse("id", "")
    val c = collectors.get(id).asInstanceOf[ObjectNode]
    val reply = op match {
      case "state" => return Reply(200, mapper.writerWithDefaultPrettyPrinter.writeValueAsBytes(state))
      case "activate" =>
        val pre = preregs.get(p.getOrElse("code", "")).asInstanceOf[ObjectNode]
        if (pre == null) text(404, "No such activation code")
        else if (pre.has("collector")) text(409, "Code already activated for collector " + pre.get("collector").asText)
        else {
          val newId = createCollector(p.getOrElse("name", "collector-" + p("code")), p.getOrElse("email", ""))
          pre.put("collector", newId)
          text(200, "Activated %s as collector %s".format(p("code"), newId))
        }
      case _ if c == null => text(404, "No such collector " + id)
      case "deactivate" =>
        c.put("state", "deactivated")
        c.put("goaway", p.getOrElse("goaway", "false").toBoolean)
        text(200, "Collector %s deactivated".format(id))
      case "reactivate" => c.put("state", "active"); c.remove("goaway"); text(200, "Collector %s active".format(id))
      case "delete" => c.put("state", "deleted"); text(200, "Collector %s deleted".format(id))
      case "rekey" => c.put("key", token(32, "0123456789abcdef")); text(200, "Collector %s: old key refused".format(id))
      case "property" =>
        c.`with`("properties").put(p("key"), p("value"))
        tell(id, "collector")
        text(200, "%s=%s set for collector %s".format(p("key"), p("value"), id))
      case "blades" =>
        replaceBlades(c, body(ex))
        tell(id, "blades")
        text(200, "Blades of collector %s: %s".format(id, c.get("blades")))
      case _ => return Reply(404)
    }
    save()
    reply
  }
}
