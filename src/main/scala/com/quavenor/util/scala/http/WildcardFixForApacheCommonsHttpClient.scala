package com.quavenor.util.scala.http

import javax.net.ssl.{SSLContext, SSLException}
import org.apache.http.client.HttpClient
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.ssl.{AbstractVerifier, SSLSocketFactory}

/**
 * Replaces the client's https scheme with one whose host name check accepts a certificate name
 * "*.domain" for any host ending in ".domain", as well as an exact match.
 */
object WildcardFixForApacheCommonsHttpClient {
  def apply(client: HttpClient) {
    val verifier = new AbstractVerifier {
      def verify(host: String, cns: Array[String], subjectAlts: Array[String]) {
        val names = (Option(cns).toSeq.flatMap(_.take(1)) ++ Option(subjectAlts).toSeq.flatten).map(_.toLowerCase)
        val h = host.toLowerCase
        if (!names.exists(n => n == h || (n.startsWith("*.") && h.endsWith(n.substring(1))))) {
          throw new SSLException("hostname in certificate didn't match: <%s> != %s".format(host, names.mkString(", ")))
        }
      }
    }
    client.getConnectionManager.getSchemeRegistry.register(
      new Scheme("https", 443, new SSLSocketFactory(SSLContext.getDefault, verifier)))
  }
}
