/*
 * Reads each .json file in a directory into an InstallerBlade (name, description, optional order)
 * and returns them sorted by order; the two helpers turn that list into labels or absolute paths.
 */
package com.quavenor.scala.collector.installer

import java.io.{FileReader, File}
import org.codehaus.jackson.map.ObjectMapper
import resource.managed

// Blades without an explicit order sort after all ordered ones
case class InstallerBlade(name: String, description: String, file: File, order: Int = Int.MaxValue)

object InstallerBlades {
  def findFiles(directoryName: String): List[InstallerBlade] = {
    // Null, empty or missing directories give an empty list, not an error.
    if (directoryName == null || directoryName == "") return List()
    val directory = new File(directoryName)
    if (!directory.exists()) return List()

    val mapper = new ObjectMapper()
    var res = List[InstallerBlade]()
    for (bladeFile <- directory.listFiles() if bladeFile.getName.endsWith(".json")) {
      // managed closes each reader after its block, even when parsing throws.
      managed(new FileReader(bladeFile)) foreach {
        in =>
          val jsonObject = mapper.readTree(in)
          val order = if (jsonObject.get("order") == null) Int.MaxValue else jsonObject.get("order").getIntValue
          res :+= InstallerBlade(
            jsonObject.get("name").getTextValue,
            jsonObject.get("description").getTextValue,
            bladeFile,
            order)
      }
    }
    res.sortBy(_.order)
  }

  def nameAndDescriptions(directoryName: String): Array[String] = {
    // A blade named core described as Base setup becomes "core (Base setup)".
    findFiles(directoryName).map(blade => "%s (%s)".format(blade.name, blade.description)).toArray
  }

  def paths(directoryName: String): Array[String] = {
    findFiles(directoryName).map(_.file.getAbsolutePath).toArray
  }
}
