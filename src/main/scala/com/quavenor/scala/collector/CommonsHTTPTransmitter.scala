/*
 * Sends collector messages to a receiver over HTTP POST and hands any messages in the reply to a
 * registered Receiver. start builds a pooled Apache HttpClient. writeBuffers then flattens the
 * outgoing ByteBuffers into one byte array, deflating it unless the message meta says it is
 * already compressed, and retries executeRequest on I/O errors and on HTTP errors other than 500.
 * executeRequest attaches credential and encoding headers, maps the status code onto
 * CollectorControl state changes, and on 200 parses the length-prefixed reply and dispatches each
 * message. The running flag gates writeBuffers, and stop shuts the connection pool down so a later
 * start builds a new client.
 */
package com.quavenor.scala.collector

import auth.CollectorRegistrationManager
import state.{OfflineException, CollectorStateMachine, CollectorControl}
import java.nio.charset.Charset
import org.apache.http.conn.params.{ConnPerRouteBean, ConnManagerParamBean}
import org.apache.http.conn.scheme.{SchemeRegistry, Scheme, PlainSocketFactory}
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import com.quavenor.util.scala.http.WildcardFixForApacheCommonsHttpClient
import org.apache.http.params.{HttpProtocolParams, HttpConnectionParams}
import org.apache.http.client.params.ClientParamBean
import org.apache.http.params.BasicHttpParams
import org.apache.http.impl.client.{BasicCookieStore, DefaultHttpClient}
import com.quavenor.util.version.ModuleVersion
import com.quavenor.util.Util
import org.apache.avro.util.Utf8
import org.digitalresearch.avrox.messaging._
import java.nio.channels.Channels
import java.util.zip.{InflaterInputStream, DeflaterOutputStream}
import java.io.{InputStream, DataInputStream, IOException}
import org.apache.http.{HttpResponse, HttpMessage}
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.util.EntityUtils
import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import org.apache.avro.ipc.ByteBufferOutputStream
import com.quavenor.util.scala.Metrics
import java.nio.ByteBuffer
import java.util.List
import com.quavenor.util.scala.log.Logging
import com.quavenor.util.scala.configuration.ModuleConfiguration

/**
 * A specialized PiggybackTransmitter to communicate with a receiver.
 *
 * @param receiverUrl the URL of the receiver to communicate with
 * @param registrationManager the registration manager for handling credentials
 * @param compressRequestsDeflate whether or not to compress requests with deflate
 * @param acceptResponseEncodingDeflate whether or not to accept deflated response
 */
class CommonsHTTPTransmitter(receiverUrl: String = null,
                             registrationManager: CollectorRegistrationManager = null,
                             collectorControl: CollectorControl = null,
                             compressRequestsDeflate: Boolean = true,
                             acceptResponseEncodingDeflate: Boolean = true)
  extends ReceiverPiggybackTransmitter
  with Logging
  with Metrics
  with ModuleConfiguration {

  val magic = Array[Byte]('S', 'U', 'M', 'O')
  val versionExpected = 1

  /**
   * Limits checked while parsing a reply: at most 16 messages, each at most 1 << 20 = 1,048,576
   * bytes; larger values abort parsing with a RuntimeException.
   */
  val maxResponseMessageCount = 16
  val maxResponseMessageByteCount = 1 << 20

  val collectorIdHeader = "Collector-Id"
  val collectorPrivateKeyHeader = "Collector-Key"
  val collectorJvmIdHeader = "Collector-JvmId"

  val acceptEncodingHeader = "Accept-Encoding"
  val contentEncodingHeader = "Content-Encoding"
  val preEncodingContentLengthHeader = "Sumo-CLPE" // custom header carrying the content length before encoding
  val deflate = "deflate"

  // in milliseconds
  val connectionTimeoutMillis = config.getInt("http.connectionTimeout", 60000)
  /**
   * Both default to 60,000 ms when the config key is absent; they are read when the object is
   * built and applied to the client in start.
   */
  val socketTimeoutMillis = config.getInt("http.socketTimeout", 60000)

  // metrics
  val preCompressRequestSizes = metrics.histogram("precompress-request-size")
  val postCompressRequestSizes = metrics.histogram("postcompress-request-size")

  /**
   * Together these allow up to maxRetries attempts per writeBuffers call, with a pause after each
   * retryable failure, so the defaults give 5 attempts and up to 25 s of sleeping before the
   * collector is marked offline.
   */
  var maxRetries = 5
  var sleepBeforeRetryMillis = 5000L

  /**
   * Stays null until addResponseMessageReceiver is called; it must be set before any reply
   * carrying one or more messages arrives, since each message is dispatched to it.
   */
  var responseMessageReceiver: Receiver = null
  /**
   * Built by start and replaced only by a later start after stop; writeBuffers checks running
   * first, so no request uses it before start.
   */
  var client: org.apache.http.client.HttpClient = null
  var running = false

  /**
   * Keys looked up in the message meta by writeBuffers: compressed says the buffers are already
   * deflated, and preEncodingLength then gives their size before deflating, both stored as UTF-8
   * text.
   */
  private val preEncodingLengthKey = new Utf8("preEncodingLength")
  private val compressedKey = new Utf8("compressed")

  /** @throws HttpException OfflineException */
  private def executeRequest(receiverUrl: String, preEncodingByteCount: Int, requestEntityBytes: Array[Byte]) {
    // The state check comes before any header or network work, so no credentials are looked up and
    // no connection is taken while not online.
    if (!CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Online)) {
      // Just fail fast if we are not ONLINE.
      throw new OfflineException("Service not available")
    }

    val requestEntity = new ByteArrayEntity(requestEntityBytes)
    postCompressRequestSizes += requestEntityBytes.length

    val post = new HttpPost(receiverUrl)
    addCredentialsToHeader(post)
    if (compressRequestsDeflate) {
      // The pre-encoding size histogram and the encoding headers are only recorded and added when
      // request deflate is enabled.
      preCompressRequestSizes += preEncodingByteCount
      addEncodingToHeader(post, preEncodingByteCount)
    }
    post.setEntity(requestEntity)

    try {
      val response = client.execute(post)

      // A 200 returns true and a 401 returns false; 503 and all other codes throw, and an
      // HttpException thrown here is caught below, so the post is aborted before it propagates.
      if (!handleResponseStatusCode(response.getStatusLine.getStatusCode)) {
        // Auth failed. Do not process response messages; the body is read to free the connection.
        EntityUtils.consume(response.getEntity)
        return
      }

      processResponseMessages(response)
    } catch {
      // Only RuntimeExceptions abort the post; IOExceptions from execute propagate unchanged to
      // writeBuffers, which retries them.
      case e: RuntimeException => {
        // HttpUriRequest#abort may be used from other threads. This advice does not apply to other HttpMessage
        // implementations, including responses obtained from executing a request.
        post.abort()

        throw e
      }
    }
  }

  /**
   * Deflates the buffers into a new list when request compression is on; otherwise it returns the
   * input list unchanged. Each input buffer is removed from the given list as it is written, so
   * the caller's list is empty afterwards and must support removal.
   */
  private def compressIfNeeded(buffers: List[ByteBuffer]): List[ByteBuffer] = {
    var bufferList = buffers

    if (compressRequestsDeflate) {
      val out = new ByteBufferOutputStream()
      val deflaterOut = new DeflaterOutputStream(out)
      val outChannel = Channels.newChannel(deflaterOut)

      val bufferIterable = bufferList.iterator()
      for (b <- bufferIterable) {
        bufferIterable.remove()
        outChannel.write(b)
      }

      // finish writes the deflate trailer, so the output is a complete zlib stream the receiver
      // can inflate; without it the body would be truncated.
      deflaterOut.finish()
      deflaterOut.flush()

      out.flush()
      bufferList = out.getBufferList
    }

    bufferList
  }

  private def addCredentialsToHeader(method: HttpMessage) {
    // Fails with a RuntimeException when no main credential is registered; because this happens
    // before the try in executeRequest, it reaches the catch-all in writeBuffers and stops further
    // retries.
    val credentials = registrationManager.credentials(Collector.MAIN_CREDENTIAL_ALIAS)
      .getOrElse(throw new RuntimeException("No credentials found for alias main."))
    method.addHeader(collectorIdHeader, credentials.id)
    method.addHeader(collectorPrivateKeyHeader, credentials.key)
    method.addHeader(collectorJvmIdHeader, CollectorRegistrationManager.JVM_ID)
  }

  /**
   * Accept-Encoding is only advertised when deflated replies are accepted, which matches the check
   * in getResponseAsInputStreamAndCheckValidEncoding; Content-Encoding and the pre-encoding length
   * are always added here.
   */
  private def addEncodingToHeader(method: HttpMessage, actualContentLength: Int) {
    if (acceptResponseEncodingDeflate)
      method.addHeader(acceptEncodingHeader, deflate)
    method.addHeader(contentEncodingHeader, deflate)
    method.addHeader(preEncodingContentLengthHeader, actualContentLength.toString)
  }

  /**
   * Examine the return code of the http response
   *
   * @return true iff the return code indicates that response messages, if any, should be processed
   */
  private def handleResponseStatusCode(statusCode: Int): Boolean = statusCode match {
    // Each case first moves the collector state: 200 to online, 401 to registration required (the
    // caller then drains the body), and 503 to offline before throwing.
    case 200 => collectorControl.online; true
    case 401 => collectorControl.registerRequired; false
    case 503 => collectorControl.offline; throw new OfflineException("Service returned a %d, marking the collector as offline".format(503))
    // Any other code, 500 included, becomes an HttpException; writeBuffers retries it unless the
    // code is 500.
    case code => throw HttpException(code, "Expected HTTP 200, but got %d".format(code))
  }

  private def processResponseMessages(response: HttpResponse) {
    // receiver response wire format:
    //   4 bytes == message count = N (for heartbeat == 0)
    //   N times: 4 bytes == message byte count, followed by that many message bytes
    val in = getResponseAsInputStreamAndCheckValidEncoding(response)
    try {
      val dataIn = new DataInputStream(in)
      try {
        // Method responsible for handling the request is expected to have consumed all the bytes.
        // We don't want to consume too many bytes, or not enough.
        val messageCount = dataIn.readInt()
        // A count of zero or any negative value is treated as a heartbeat, and nothing is
        // dispatched.
        if (messageCount > 0) {
          if (messageCount > maxResponseMessageCount) {
            throw new RuntimeException("Message count '%d' > max message count '%d'".format(messageCount, maxResponseMessageCount))
          }

          // If all goes well, every response message will be read in
          // then dispatched. A byte array is read in, wrapped in a ByteBuffer,
          // and that ByteBuffer is wrapped in a List<ByteBuffer>. That List<ByteBuffer>
          // is passed to the Receiver to be dispatched. That Receiver should fully
          // decode the list of ByteBuffers before returning.
          val buffers = new ArrayBuffer[ByteBuffer](messageCount)

          // Messages are dispatched one at a time as they are read, so if a later length check or
          // read fails, the earlier messages have already reached the receiver.
          for (i <- 0 until messageCount) {
            val byteCount = dataIn.readInt()
            // A length of 1,048,577 fails here, while exactly 1,048,576 is allowed.
            if (byteCount > maxResponseMessageByteCount) {
              throw new RuntimeException("Byte count '%d' > max byte count '%d' for message '%d'".format(byteCount, maxResponseMessageByteCount, i))
            }

            // Reads from in rather than dataIn; DataInputStream adds no buffering, so both share
            // one stream position and the next readInt follows straight on.
            val bytes = read(byteCount, in)
            val buffers = new java.util.ArrayList[ByteBuffer](1)
            buffers.append(ByteBuffer.wrap(bytes))
            responseMessageReceiver.dispatch(buffers)
          }
        }
        else {
          // Heartbeat. Nothing to do.
        }
      }
      finally {
        try {
          // Closing dataIn also closes in, yet the second close below is still attempted;
          // IOExceptions from either close are only logged, so they do not replace an exception
          // already in flight.
          dataIn.close()
        }
        catch {
          case e: IOException => warn(e, "Error closing data input stream")
        }
      }
    }
    finally {
      if (in != null) {
        try {
          in.close()
        }
        catch {
          case e: IOException => warn(e, "Error closing input stream")
        }
      }
    }
  }

  /**
   * Reads exactly byteCount bytes, looping because InputStream.read may return fewer than asked.
   * For byteCount 10 with reads of 6 then 4, readByteCount goes 6 then 10 and the loop ends; if
   * the stream ends after 6, read returns -1, the loop stops and the 6 != 10 mismatch throws. A
   * byteCount of 0 returns an empty array.
   */
  def read(byteCount: Int, in: InputStream): Array[Byte] = {
    val bytes = new Array[Byte](byteCount)
    var readByteCount = 0
    var done = false

    while (!done) {
      val actualRead = in.read(bytes, readByteCount, byteCount - readByteCount)
      if (actualRead >= 0) {
        readByteCount = readByteCount + actualRead
      }

      done = actualRead < 0 || readByteCount == byteCount
    }

    if (readByteCount != byteCount) {
      throw new RuntimeException("Number of bytes read '%d' does not match expectations '%d'".format(readByteCount, byteCount))
    }

    bytes
  }

  private def getResponseAsInputStreamAndCheckValidEncoding(response: HttpResponse): InputStream = {
    val contentEncoding = response.getFirstHeader(contentEncodingHeader)
    // Only an exact, case-sensitive deflate value triggers inflation; any other or missing
    // Content-Encoding is read as the raw body.
    if (contentEncoding != null && contentEncoding.getValue != null && contentEncoding.getValue == deflate) {
      if (acceptResponseEncodingDeflate) {
        new InflaterInputStream(response.getEntity.getContent)
      }
      else {
        // A deflated reply is rejected when deflated responses were not requested.
        throw new RuntimeException("Not accepting content encoding '%s'".format(contentEncoding))
      }
    }
    else {
      response.getEntity.getContent
    }
  }

  def addResponseMessageReceiver(responseMessageReceiver: Receiver) {
    this.responseMessageReceiver = responseMessageReceiver
  }

  /**
   * Does nothing when already running. The pool allows 4 connections per route and 16 in all, and
   * the client neither follows redirects nor answers auth challenges itself, so 3xx and 401
   * replies reach handleResponseStatusCode directly.
   */
  def start() {
    if (!running) {
      val conManParams = new BasicHttpParams()
      val conManParamsWrapper = new ConnManagerParamBean(conManParams)
      conManParamsWrapper.setConnectionsPerRoute(new ConnPerRouteBean(4))
      conManParamsWrapper.setMaxTotalConnections(16)

      val registry = new SchemeRegistry()
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory, 80))
      registry.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory, 443))

      val conMan = new ThreadSafeClientConnManager(conManParams, registry)

      val params = new BasicHttpParams()
      val clientParamWrapper = new ClientParamBean(params)
      clientParamWrapper.setCookiePolicy("rfc2109")
      clientParamWrapper.setHandleAuthentication(false)
      clientParamWrapper.setHandleRedirects(false)
      clientParamWrapper.setRejectRelativeRedirect(true)

      // Disables Nagle's algorithm so small request bodies are not held back waiting for more
      // data.
      params.setBooleanParameter("http.tcp.nodelay", true)
      HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis)
      HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis)

      val clnt = new DefaultHttpClient(conMan, params)
      clnt.setCookieStore(new BasicCookieStore())
      WildcardFixForApacheCommonsHttpClient(clnt)
      HttpProtocolParams.setUserAgent(clnt.getParams, makeUserAgentString)
      // Expect-continue is off, so the body is sent with the headers without waiting for an
      // interim reply.
      HttpProtocolParams.setUseExpectContinue(clnt.getParams, false)
      client = clnt

      running = true
    }
  }

  /**
   * Returns silently when not started, so messages written before start or after stop are dropped
   * without error.
   */
  override def writeBuffers(context: MessagingContext, buffers: List[ByteBuffer]) {
    if (!running) {
      return
    }

    var done = false
    var throwable: Throwable = null
    var count = 0

    // With no compressed entry the buffers count as raw; when it is present its UTF-8 text must
    // parse as a boolean, and a true value means preEncodingLength must also be present and
    // numeric.
    val compressed = if (context.getMessageMeta.get(compressedKey) == null) false else Charset.forName("UTF-8").decode(context.getMessageMeta.get(compressedKey).asInstanceOf[ByteBuffer]).toString.toBoolean
    var preEncodingByteCount = 0
    if (compressed) {
      preEncodingByteCount = Charset.forName("UTF-8").decode(context.getMessageMeta.get(preEncodingLengthKey).asInstanceOf[ByteBuffer]).toString.toInt
    } else {
      // For raw buffers the pre-encoding size is the sum of remaining bytes; buffers with 100 and
      // 40 remaining give 140.
      for (buffer <- buffers) {
        preEncodingByteCount += buffer.remaining()
      }
    }

    // Already-compressed buffers are sent as they are; otherwise compressIfNeeded may deflate
    // them, which drains the given list.
    val buffersToSend = if (compressed) buffers else compressIfNeeded(buffers)

    var buffersToSendByteCount = 0
    for (buffer <- buffersToSend) {
      buffersToSendByteCount += buffer.remaining()
    }

    // The body is flattened into a single array once, before the retry loop, so every attempt
    // resends the same bytes; buffer.get advances each buffer's position to its limit, leaving the
    // buffers consumed.
    val requestEntityBytes = new Array[Byte](buffersToSendByteCount)
    var offset = 0
    for (buffer <- buffersToSend) {
      val length = buffer.remaining
      buffer.get(requestEntityBytes, offset, length)
      offset += length
    }

    // An IOException or a non-500 HttpException sleeps and tries again, while a 500 throws
    // InternalErrorException at once from inside the catch and leaves the loop. Any other
    // Throwable ends the loop and is rethrown below. With maxRetries 5 and five IOExceptions,
    // count reaches 5 and the offline path below runs.
    while (!done && count < maxRetries) {
      try {
        executeRequest(receiverUrl, preEncodingByteCount, requestEntityBytes)
        done = true
      } catch {
        case ioe: IOException => {
          this.warn(ioe, "ConnectException for receiver url: '%s' on attempt: '%d'", receiverUrl, count + 1)
          Util.sleep(sleepBeforeRetryMillis)
        }
        case httpe: HttpException => {
          this.warn(httpe, "HTTP error %d sending on attempt: '%d'", httpe.statusCode, count + 1)
          // a 500 is not retried
          if (httpe.statusCode == 500) {
            throw new InternalErrorException("unexpected 500 from server")
          }
          Util.sleep(sleepBeforeRetryMillis)
        }
        case t: Throwable => {
          this.warn(t, "Non-connection related error sending on attempt: '%d'", count + 1)
          done = true
          throwable = t
        }
      }
      count = count + 1
    }

    if (throwable != null) {
      throw throwable
    }

    // Reached only when every attempt failed with a retryable error; the collector is marked
    // offline before the exception is thrown.
    if (!done) {
      warn("Error sending after retries: '%d'", maxRetries)
      collectorControl.offline
      throw new OfflineException("Could not contact service after %d retries".format(maxRetries))
    }
  }

  /**
   * Shutting down the connection manager closes pooled connections; running is cleared so
   * writeBuffers stops sending and start can build a new client.
   */
  override def stop() {
    if (running) {
      client.getConnectionManager.shutdown()
      running = false
    }
  }

  /**
   * Builds the User-Agent from the collector module version and JVM system properties, skipping
   * any that are null. Each present value keeps its trailing "; ", so a group reads like
   * "JRE(vendor; version; )". In the first group, arch comes before the OS version.
   */
  private def makeUserAgentString = {
    def appendIfNotNull(formatString: String, value: String, buffer: StringBuffer) {
      if (value != null) {
        buffer.append(formatString.format(value))
      }
    }

    val userAgentBuffer = new StringBuffer
    val collectorVersion = ModuleVersion.getModuleVersion(classOf[Collector], "collector")
    userAgentBuffer append "Example Collector/%s (".format(collectorVersion)

    val osName = System.getProperty("os.name")
    val osVersion = System.getProperty("os.version")
    val osArch = System.getProperty("os.arch")

    appendIfNotNull("%s; ", osName, userAgentBuffer)
    appendIfNotNull("%s; ", osArch, userAgentBuffer)
    appendIfNotNull("%s; ", osVersion, userAgentBuffer)

    userAgentBuffer append ") JRE("

    val jreVersion = System.getProperty("java.version")
    val jreVendor = System.getProperty("java.vendor")

    appendIfNotNull("%s; ", jreVendor, userAgentBuffer)
    appendIfNotNull("%s; ", jreVersion, userAgentBuffer)

    userAgentBuffer append ") ("

    val language = System.getProperty("user.language")
    val region = System.getProperty("user.region")
    val encoding = System.getProperty("file.encoding")
    val tz = System.getProperty("user.timezone")

    appendIfNotNull("lang: %s; ", language, userAgentBuffer)
    appendIfNotNull("reg: %s; ", region, userAgentBuffer)
    appendIfNotNull("tz: %s; ", tz, userAgentBuffer)
    appendIfNotNull("enc: %s; ", encoding, userAgentBuffer)

    userAgentBuffer append ")"

    userAgentBuffer.toString
  }

}

/**
 * The RuntimeException message holds only the status code, for example "HTTP Error: 404"; the
 * descriptive text is kept in the mesage field.
 */
case class HttpException(statusCode: Integer, mesage: String) extends RuntimeException("HTTP Error: %d".format(statusCode))

/**
 * Thrown by writeBuffers when the receiver answers 500, which is not retried.
 */
class InternalErrorException(message: String) extends RuntimeException(message)
