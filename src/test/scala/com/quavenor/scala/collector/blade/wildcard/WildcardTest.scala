package com.quavenor.scala.collector.blade.wildcard

import java.io.File

import com.quavenor.scala.collector.FileBlades
import com.quavenor.scala.collector.Fixture._
import org.junit.Assert._
import org.junit.{After, Test}

class WildcardTest {
  val f = new FileBlades
  import f._
  @After def exit() { collector.exit }

  @Test
  def followsARotatedFileByItsFingerprintWithAtMostMaxThreadsAtWork() {
    // over 512 bytes each, so appending keeps a file's fingerprint
    def lines(name: String) = (1 to 40).map("%s %02d ..........".format(name, _))
    val names = Seq("r", "f1", "f2", "f3")
    names.foreach(n => write(n + ".log", lines(n).mkString("", "\n", "\n")))
    start("""{"name": "w", "type": "LocalWildcard", "pathExpression": "%s", "maxThreads": "2", "scanInterval": "300"}""".format(path("*.log*")))
    var atWork = Set[Int]()
    def working = {
      collector.bladeManager.blades.foreach(b => atWork += b.inputsHandler.asInstanceOf[WildcardInputsHandler].workingInputs.size)
      payloads("w")
    }
    assertTrue(eventually(20000)(working.size == 160))

    new File(path("r.log")).renameTo(new File(path("r.log.1")))
    write("r.log.1", "r after rename\n")
    write("r.log", "new r\n")
    assertTrue(eventually(10000)(working.size == 162))
    assertEquals((names.flatMap(lines) :+ "r after rename" :+ "new r").sorted, payloads("w").sorted)
    assertEquals(Some(path("r.log.1")), blade("w").inputs.map(_.name).find(_.startsWith(path("r.log."))))
    assertTrue(atWork.max <= 2)
  }
}
