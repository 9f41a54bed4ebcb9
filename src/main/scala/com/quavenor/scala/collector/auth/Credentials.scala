/*
 * Persists credentials as one properties file per alias inside a directory and reads them back.
 * store first makes sure the directory exists, then turns the credential into properties tagged
 * with a type name and writes them. load reads the alias's file and rebuilds the matching case
 * class from that type tag. delete removes the file. Files are named only from the alias, so
 * storing the same alias again replaces the earlier file.
 */
package com.quavenor.scala.collector.auth

import java.io.{FileReader, FileWriter, File}
import resource._
import java.util.Properties
import scala.collection.JavaConversions._
import com.quavenor.util.scala.configuration.SimpleObfuscator
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging

// Collector credentials
class Credentials(val alias: String)

case class CollectorCredentials(override val alias: String, id: String, key: String) extends Credentials(alias)

case class PreRegistrationCredentials(override val alias: String, activationKey: String, key: String) extends Credentials(alias)

trait CollectorCredentialStore[T <: Credentials] {
  def load(alias: String): Option[T]

  def delete(alias: String)

  def store(creds: T)

  def enumerate: Seq[T]
}

/**
 * Stores collector ID and key.
 */
class PropertiesCollectorCredentialStore[T <: Credentials](directory: File) extends CollectorCredentialStore[T] with Logging {
  def enumerate = null

  def store(creds: T) {
    // FileWriter does not create missing parent directories, so the directory must exist before
    // the file is opened.
    ensureDirectory

    val file = fileForCreds(creds)
    for (out <- managed(new FileWriter(file))) {
      toProperties(creds).store(out, "Auto generated.")
      info("Stored properties to %s", file.getAbsolutePath)
    }
  }

  /**
   * Deleting an alias that has no file does nothing; an existing file that cannot be removed
   * raises an exception.
   */
  def delete(alias: String) {
    existing(fileForAlias(alias)) match {
      case Some(file) =>
        if (!file.delete()) {
          throw new RuntimeException("Could not delete file %s.".format(file.getAbsolutePath))
        }
      case None =>
        Util.noop()
    }
  }

  /**
   * Gives None when no file exists for the alias, or when the file has no type entry.
   */
  def load(alias: String): Option[T] = {
    existing(fileForAlias(alias)) match {
      case Some(file) =>
        val props = new Properties()
        for (in <- managed(new FileReader(file))) {
          props.load(in)
        }

        fromProperties(alias, props)
      case None =>
        None
    }
  }

  private def typeFor(creds: T) = {
    creds match {
      case _: CollectorCredentials => "collector"
      case _: PreRegistrationCredentials => "prc"
    }
  }

  private def fromProperties(alias: String, props: Properties): Option[T] =
    props.get("type") match {
      case "collector" =>
        var id = props.getProperty("id")
        var key = props.getProperty("key")
        // toProperties always sets this flag to true; when the flag is absent it defaults to
        // false, and id and key are used as read.
        if (props.getProperty("obfuscated", "false").toBoolean) {
          id = SimpleObfuscator.unobfuscate(id)
          key = SimpleObfuscator.unobfuscate(key)
        }
        Some(CollectorCredentials(alias, id, key).asInstanceOf[T])
      case "prc" =>
        Some(PreRegistrationCredentials(alias, props.getProperty("activation"), props.getProperty("key")).asInstanceOf[T])
      // Properties.get gives null when the key is missing.
      case null =>
        None
    }

  private def toProperties(creds: T): Properties = {
    val result = new Properties()
    creds match {
      case CollectorCredentials(_, id, key) =>
        // fromProperties matches on this type tag to decide which case class to rebuild.
        result += ("type" -> typeFor(creds))
        result += ("id" -> SimpleObfuscator.obfuscate(id))
        result += ("key" -> SimpleObfuscator.obfuscate(key))
        result += ("obfuscated" -> "true")

      case PreRegistrationCredentials(_, activation, key) =>
        result += ("type" -> typeFor(creds))
        result += ("activation" -> activation)
        result += ("key" -> key)
      case _ =>
        throw new IllegalArgumentException("Unknown type of credential.")
    }

    result
  }

  /**
   * Example: alias main under /var/creds maps to /var/creds/main.properties.
   */
  private def fileForAlias(alias: String) = {
    new File("%s/%s.properties".format(directory.getAbsolutePath, alias))
  }

  private def existing(file: File) = file match {
    case x if x.exists() => Some(x)
    case _ => None
  }

  private def fileForCreds(creds: T) = {
    fileForAlias(creds.alias)
  }

  /**
   * Throws only when the directory is missing and mkdirs cannot create it.
   */
  private def ensureDirectory {
    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        throw new RuntimeException("Unable to create directory %s".format(directory.getAbsolutePath))
      }
    }
  }
}
