package com.quavenor.util.scala.configuration

import org.apache.commons.cli.CommandLine
import org.apache.commons.configuration.AbstractConfiguration

/** Read-only view of a parsed command line; keys are the option names, short or long. */
class CommandLineConfiguration(cmdLine: CommandLine) extends AbstractConfiguration {
  def getProperty(key: String): AnyRef = cmdLine.getOptionValue(key)
  def containsKey(key: String) = cmdLine.hasOption(key)
  def isEmpty = cmdLine.getOptions.isEmpty
  def getKeys = java.util.Arrays.asList(cmdLine.getOptions.map(_.getLongOpt): _*).iterator

  protected def addPropertyDirect(key: String, value: AnyRef) {
    throw new UnsupportedOperationException("The command line is read-only")
  }
}
