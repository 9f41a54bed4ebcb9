// Stand-in for the syslog4j 0.9.46 util API, written from this project's calls.
package org.productivity.java.syslog4j.util

object SyslogUtility {
  def sleep(millis: Long) {
    try Thread.sleep(millis) catch { case _: InterruptedException => }
  }
}
