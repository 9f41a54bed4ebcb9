/*
 * Creates a local file input from saved file state, resuming at its stored offset, and applies the
 * blade's metadata override to it before returning it.
 */
package com.quavenor.scala.collector.blade.wildcard

import com.quavenor.scala.collector.blade.BladeManager

class LocalWildcardBlade(bladeManager: BladeManager) extends WildcardBlade(bladeManager) {
  override def createInput(fileInfo: PersistedFileInfo) = {
    val input = new ControlledLocalFileInput(this,
      fingerPrint = fileInfo.fingerPrint,
      fileName = fileInfo.name,
      readPointer = fileInfo.offset,
      fpBytesUsed = fileInfo.fpBytesUsed)

    overrideSourceMetadata(input.metadata)

    input
  }
}
