/*
 * Builds a CollectorMetadata by setting host, category and name on a new instance.
 */
package com.quavenor.scala.collector.input

import com.quavenor.interchange.collector.v1.CollectorMetadata

object Metadata {
  def apply(host: String, category: String, name: String): CollectorMetadata = {
    val source = new CollectorMetadata
    source.host = host
    source.category = category
    source.name = name
    source
  }
}
