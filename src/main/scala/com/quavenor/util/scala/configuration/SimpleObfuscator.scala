package com.quavenor.util.scala.configuration

import java.util.Base64

/** Keeps stored values from being read at a glance; it is an encoding, not encryption. */
object SimpleObfuscator {
  def obfuscate(value: String) = Base64.getEncoder.encodeToString(value.getBytes("UTF-8"))

  def unobfuscate(value: String) = new String(Base64.getDecoder.decode(value), "UTF-8")
}
