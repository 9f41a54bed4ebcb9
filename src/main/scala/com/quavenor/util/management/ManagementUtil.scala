package com.quavenor.util.management

import java.lang.management.ManagementFactory
import javax.management.ObjectName

object ManagementUtil {
  /** obj must follow the standard MBean rule (it implements <its class name>MBean). A later object
   * under the same name replaces the earlier one. */
  def registerMBean(obj: AnyRef, objectName: String) {
    val server = ManagementFactory.getPlatformMBeanServer
    val name = new ObjectName(objectName)
    if (server.isRegistered(name)) server.unregisterMBean(name)
    server.registerMBean(obj, name)
  }
}
