/*
 * Contract for a session that connects, runs queries and streams event strings to callbacks.
 */
package com.quavenor.scala.collector.blade.win

trait LogEventSession
{
	def connect: Unit
	def close: Unit
	def startEventsNotification(process: (String) => Unit): Unit
	def executeQuery(query: String, process: (String) => Unit): Unit
}
