// Stand-in for the avrox ListArray, written from this project's calls.
package org.digitalresearch.avrox.util

import java.util.{ArrayList, Collections}
import org.apache.avro.Schema
import org.apache.avro.generic.GenericArray

/** A GenericArray backed by an ArrayList; schema is the element or the array schema. */
class ListArray[T](capacity: Int, schema: Schema) extends ArrayList[T](capacity) with GenericArray[T] {
  def this(schema: Schema) = this(10, schema)
  def this(capacity: Int, elementType: Schema.Type) = this(capacity, Schema.create(elementType))

  private val arraySchema = if (schema.getType == Schema.Type.ARRAY) schema else Schema.createArray(schema)
  def getSchema: Schema = arraySchema
  def peek(): T = null.asInstanceOf[T]
  def reverse() { Collections.reverse(this) }
}
