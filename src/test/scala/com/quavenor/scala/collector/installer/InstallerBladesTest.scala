/*
 * Checks InstallerBlades on a directory of three blade JSON files and a text file. Names with
 * descriptions and absolute paths come sorted by order, with files that have no order last, and a
 * missing directory gives no files.
 */
package com.quavenor.scala.collector.installer

import java.io.File

import com.quavenor.scala.collector.Fixture.tempDir
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

class InstallerBladesTest {

  @Test
  def bladeFilesAreListedByOrderThenUnordered() {
    val dir = tempDir("installer")
    def write(file: String, json: String) = FileUtils.writeStringToFile(new File(dir, file), json)
    write("a.json", """{"name": "Apache", "description": "web logs", "order": 2}""")
    write("b.json", """{"name": "Other", "description": "the rest"}""")
    write("c.json", """{"name": "Syslog", "description": "port 514", "order": 1}""")
    // Not a JSON file, so it must not be listed.
    write("notes.txt", "not a blade")

    assertEquals(Seq("Syslog (port 514)", "Apache (web logs)", "Other (the rest)"), InstallerBlades.nameAndDescriptions(dir.getPath).toSeq)
    assertEquals(Seq("c.json", "a.json", "b.json").map(new File(dir, _).getAbsolutePath), InstallerBlades.paths(dir.getPath).toSeq)
    assertEquals(Nil, InstallerBlades.findFiles(new File(dir, "missing").getPath))
  }
}
