package com.quavenor.util.collector

import java.io.File
import java.util.regex.Pattern

object WildcardPathValidator {
  /**
   * Throws IllegalArgumentException for an expression DirectoryScanner cannot scan: an empty one,
   * one with a '*' in its first segment or in a directory right under the root, or one whose
   * segments from the first '*' on are not valid patterns once '*' becomes ".*".
   */
  def validatePathExpression(exp: String) {
    val path = if (exp == null) "" else exp.trim
    val star = path.indexOf('*')
    val literalEnd = path.lastIndexOf(File.separatorChar, star)
    if (path.isEmpty || (star != -1 && literalEnd <= 0)) {
      throw new IllegalArgumentException("Invalid path expression: '%s'".format(exp))
    }
    if (star != -1) {
      path.substring(literalEnd + 1).split(Pattern.quote(File.separator)).foreach(s => Pattern.compile(s.replace("*", ".*")))
    }
  }
}
