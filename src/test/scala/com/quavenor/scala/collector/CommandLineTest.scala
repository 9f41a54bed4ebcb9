/*
 * Starts the collector in a separate JVM, using this test's class path and an empty temporary
 * directory as its working directory, and checks that an unknown option makes it print the parse
 * error and the usage text, then exit with code 1.
 */
package com.quavenor.scala.collector

import java.io.File
import java.nio.file.Files

import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test

class CommandLineTest {

  /** Runs the collector as a user would and returns its exit code and console output. */
  def runCollector(args: String*): (Int, String) = {
    val home = Files.createTempDirectory("collector").toFile
    val command = Seq(new File(System.getProperty("java.home"), "bin/java").getPath, "-Djava.version.skipCheck=true",
      "-cp", System.getProperty("java.class.path"), "com.quavenor.scala.collector.Collector") ++ args
    // Merging stderr into stdout lets one read capture both the error and the usage, whichever
    // stream each goes to; reading everything before waitFor keeps a full pipe from blocking the
    // child.
    val process = new ProcessBuilder(command: _*).directory(home).redirectErrorStream(true).start()
    process.getOutputStream.close()
    val output = IOUtils.toString(process.getInputStream)
    (process.waitFor(), output)
  }

  @Test
  def badOptionPrintsMessageAndUsageAndExits() {
    val (code, output) = runCollector("--bogus")
    assertEquals(1, code)
    assertTrue(output, output.contains("Unrecognized option: --bogus"))
    assertTrue(output, output.contains("usage: <program>"))
    assertTrue(output, output.contains("-s,--sources <arg>"))
  }
}
