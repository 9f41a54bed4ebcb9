// Stand-in for the avrox compression helpers (CompressionHelper, JavaInflate, HQCompressionWithFlagSupport), written from this project's calls.
package org.digitalresearch.avrox.messaging

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.{Deflater, DeflaterOutputStream, Inflater}

trait CompressionHelper {
  private var compressionOn = true
  private var compressionLevel = Deflater.DEFAULT_COMPRESSION
  def setCompressionOn(on: Boolean) { compressionOn = on }
  def isCompressionOn = compressionOn
  def setCompressionLevel(level: Int) { compressionLevel = level }
  def getCompressionLevel = compressionLevel

  def compress(buff: ByteBuffer): ByteBuffer
  def compress(bytes: Array[Byte]): Array[Byte]
  /** length is the size before compression. */
  def decompress(compressedBytes: Array[Byte], length: Int): Array[Byte]
  def decompress(buff: ByteBuffer, length: Int): ByteBuffer
}

/** zlib deflate/inflate (java.util.zip) at the set level; with compression off the bytes pass as they are. */
class JavaInflate extends CompressionHelper {
  def compress(bytes: Array[Byte]): Array[Byte] = if (!isCompressionOn) bytes else {
    val out = new ByteArrayOutputStream
    val deflater = new Deflater(getCompressionLevel)
    val deflaterOut = new DeflaterOutputStream(out, deflater)
    deflaterOut.write(bytes)
    deflaterOut.close()
    deflater.end()
    out.toByteArray
  }

  def decompress(compressedBytes: Array[Byte], length: Int): Array[Byte] = if (!isCompressionOn) compressedBytes else {
    val inflater = new Inflater
    inflater.setInput(compressedBytes)
    val bytes = new Array[Byte](length)
    inflater.inflate(bytes)
    inflater.end()
    bytes
  }

  def compress(buff: ByteBuffer): ByteBuffer = ByteBuffer.wrap(compress(JavaInflate.toBytes(buff)))
  def decompress(buff: ByteBuffer, length: Int): ByteBuffer = ByteBuffer.wrap(decompress(JavaInflate.toBytes(buff), length))
}

object JavaInflate {
  def toBytes(buff: ByteBuffer): Array[Byte] = {
    val bytes = new Array[Byte](buff.remaining)
    buff.get(bytes)
    bytes
  }
}

/** The compression a HornetQ transmitter applies to message bodies; its own flag says whether it does. */
abstract class HQCompressionWithFlagSupport(compressionHelper: CompressionHelper) extends CompressionHelper
