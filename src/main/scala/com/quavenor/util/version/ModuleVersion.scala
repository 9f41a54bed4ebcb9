package com.quavenor.util.version

object ModuleVersion {
  /**
   * The Implementation-Version of the jar holding klass; "unknown" when run from a classes
   * directory. The module name is not needed to find it.
   */
  def getModuleVersion(klass: Class[_], module: String): String =
    Option(klass.getPackage).flatMap(p => Option(p.getImplementationVersion)).getOrElse("unknown")
}
