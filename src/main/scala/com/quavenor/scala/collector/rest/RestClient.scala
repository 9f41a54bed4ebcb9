/*
 * Sends text/plain requests to paths under a base URL through one Jersey client, which each
 * implementing object creates when the trait initializes. makeRequest turns the parameter pairs
 * into a query map, sends a GET when the body is null and a POST otherwise, then passes the status
 * and text to the callback. If the status is not in the accepted list, it throws instead.
 */
package com.quavenor.scala.collector.rest

import scala.collection.JavaConversions._
import com.sun.jersey.api.client.{ClientResponse, Client}
import com.sun.jersey.api.client.config.DefaultClientConfig
import com.sun.jersey.core.util.MultivaluedMapImpl

/**
 * The message holds only the numeric code, such as "Error 404". The full response stays available
 * for the caller to inspect.
 */
case class UnacceptableResponseException(result: RestClientResponse) extends Exception("Error %d".format(result.status.getStatusCode))

case class RestClientResponse(status: ClientResponse.Status, contents: String)

trait RestClient {
  def baseUrl: String

  private val client = Client.create(new DefaultClientConfig())

  protected def makePostRequest(path: String, body: String, queryParams: MultivaluedMapImpl) = {
    // A slash is always inserted, so a trailing slash on baseUrl or a leading one on path gives a
    // double slash.
    val resource = client.
      resource("%s/%s".
        format(baseUrl, path)).
      queryParams(queryParams)

    val result = resource.entity(body, "text/plain").accept("text/plain").post(classOf[ClientResponse])

    var content: String = ""

    // The body is read only on 200 OK, so other statuses listed as acceptable reach the callback
    // with empty contents. The response is closed either way, which frees its connection.
    if (result.getClientResponseStatus() == ClientResponse.Status.OK) {
      content = result.getEntity(classOf[String])
    }
    result.close()

    new RestClientResponse(result.getClientResponseStatus(), content)
  }

  protected def makeGetRequest(path: String, queryParams: MultivaluedMapImpl): RestClientResponse = {
    val resource = client.
      resource("%s/%s".
        format(baseUrl, path)).
      queryParams(queryParams)

    val result = resource.accept("text/plain").get(classOf[ClientResponse])

    var content: String = ""

    // As with POST, the body is read only for 200 OK.
    if (result.getClientResponseStatus() == ClientResponse.Status.OK) {
      content = result.getEntity(classOf[String])
    }
    result.close()

    new RestClientResponse(result.getClientResponseStatus(), content)
  }

  protected def makeRequest[T](path: String, body: String, acceptableResults: Seq[ClientResponse.Status], params: (String, String)*)(callMe: (RestClientResponse => T)): T = {
    val queryParams = new MultivaluedMapImpl()
    for (tuple <- params) {
      // Each pair becomes a one-element list, so a repeated key replaces the earlier value instead
      // of adding to it.
      queryParams.put(tuple._1, List(tuple._2))
    }

    var result: RestClientResponse = null

    // Only a null body selects GET; an empty string still sends a POST.
    if (body == null) {
      result = makeGetRequest(path, queryParams)
    } else {
      result = makePostRequest(path, body, queryParams)
    }

    if (acceptableResults.contains(result.status)) {
      callMe(result)
    } else {
      throw new UnacceptableResponseException(result)
    }
  }
}
