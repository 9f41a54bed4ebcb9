/*
 * Runs DaveMess on a small temporary log with its output captured, then checks the printed
 * prefixes with their weights, the event count and that the file has been closed.
 */
package com.quavenor.scala.collector.parse

import java.io.{ByteArrayOutputStream, File}

import com.quavenor.scala.collector.Fixture.openFiles
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

class DaveMessTest {

  @Test
  def printsPrefixesAndEventCount() {
    val file = File.createTempFile("dave", ".log")
    // Four lines, counting the empty one; the count of 4 asserted below includes it.
    FileUtils.writeStringToFile(file, "foo 12\nbar 34\n\n12 x=1\n")
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { DaveMess.main(Array(file.getPath)) }
    val printed = out.toString
    // the first line's prefix weighs double; "=" is a special character
    assertTrue(printed, printed.contains("AW0--2(200.0)"))
    assertTrue(printed, printed.contains("0WA=0--1(110.00000000000001)"))
    assertTrue(printed, printed.contains("Did 4 events in "))
    // The file must no longer be open once main has returned.
    assertEquals(0, openFiles(file))
  }
}
