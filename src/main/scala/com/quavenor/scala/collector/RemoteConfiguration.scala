/*
 * Keeps a file-backed properties store in step with configuration pushed in a collector message.
 * Each incoming key/value that is new or differs from the stored value is written. The listeners
 * marked for the context that are registered on changed keys are gathered and passed together to
 * the optional execution context. The whole store is then saved to the file.
 */
package com.quavenor.scala.collector

import com.quavenor.interchange.collector.v1.CollectorConfiguration

import java.io.File
import org.apache.commons.configuration.PropertiesConfiguration

class RemoteConfiguration(store: File, safeExecuteContext: (Set[() => Unit]) => Unit = null) extends PropertiesConfiguration(store) {
  /**
   * Holds one entry per property name, so registering again for the same name replaces the earlier
   * function and flag.
   */
  var listeners: Map[String, (Boolean, () => Unit)] = Map.empty

  def listenMultiple(propertyNames: Seq[String], toExecute: () => Unit, executeOnContext: Boolean = true) {
    // The same function instance is stored under every name, so parse adds it to its Set only once
    // even when several of these keys change together.
    propertyNames.foreach(propertyName => listeners += propertyName -> ((executeOnContext, toExecute)))
  }

  def listen(propertyName: String, toExecute: () => Unit, executeOnContext: Boolean = true) {
    listeners += propertyName -> ((executeOnContext, toExecute))
  }

  def parse(source: CollectorConfiguration) {
    import scala.collection.JavaConversions._
    var changedKeys: Set[String] = Set.empty
    var executers: Set[() => Unit] = Set.empty
    source.configuration.foreach(pair => {
      val key: String = pair.key.toString
      if (diffSetProperty(key, pair.value.toString)) {
        changedKeys += key
        if (listeners.containsKey(key)) {
          listeners(key) match {
            case (true, fn) =>
              executers += fn
            case _ =>
            /* ignored- just save to file */
          }
        }
      }
    })
    // Listeners run only when a context was supplied; with the default null the collected
    // functions are dropped, but the changes are still saved below.
    if (safeExecuteContext != null && !executers.isEmpty)
      safeExecuteContext(executers)
    save(this.store)
  }

  def diffSetProperty(key: String, value: AnyRef): Boolean = {
    var changed: Boolean = false
    // A missing key gives null and the value is added; otherwise String equality decides, so "5"
    // against a stored "5" returns false.
    val prevValue: String = this.getString(key)
    if (prevValue == null) {
      addProperty(key, value)
      changed = true
    } else if (prevValue != value) {
      setProperty(key, value)
      changed = true
    }
    changed
  }

}
