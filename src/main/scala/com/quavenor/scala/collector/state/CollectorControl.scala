/*
 * Builds a hierarchical Apache MINA state machine driven by the collector lifecycle events named
 * by the trait's methods. Each apply call replaces the shared state vars, wires the error and
 * no-op transitions, then hands every state to CollectorStateMachine with Initializing as the
 * start. Later readers of these vars see only the newest machine's states.
 */
package com.quavenor.scala.collector.state

import com.quavenor.util.scala.state._
import org.apache.mina.statemachine.event.Event
import ScalaTransition._
import org.apache.mina.statemachine.State

trait CollectorControl {
  def online: Unit
  def offline: Unit
  def start: Unit
  def stop: Unit
  def deactivate: Unit
  def pause: Unit
  def resume: Unit
  def registerRequired: Unit
  def configured: Unit
}

object CollectorControl {
  /**
   * Paused and Stopped nest under Online, and every other state nests under Root.
   */
  var Root = new State("Root")
  var Initializing = new State("Initializing", Root);
  var Offline = new State("Offline", Root)
  var Online = new State("Online", Root)
  var Deactivate = new State("Deactivate", Root)
  var Paused = new State("Paused", Online)
  var Stopped = new State("Stopped", Online)
  var Exit = new State("Exit", Root)

  def apply(onError: Event ⇒ Unit) = {

    // Each state machine gets its own fresh set of states
    Root = new State("Root")
    Initializing = new State("Initializing", Root)
    Offline = new State("Offline", Root)
    Online = new State("Online", Root)
    Deactivate = new State("Deactivate", Root)
    Paused = new State("Paused", Online)
    Stopped = new State("Stopped", Online)
    Exit = new State("Exit", Root)

    // Root is an ancestor of all eight states, so this wildcard transition passes any event to
    // onError.
    transition(Root, "*", null, onError)

    // Events that name the state already held are registered as no-ops.
    noop(Online, "online")
    noop(Offline, "offline")
    noop(Deactivate, "deactivate")
    noop(Stopped, "registerRequired")

    CollectorStateMachine[CollectorControl](classOf[CollectorControl],
      Array(Root, Initializing, Offline, Online, Paused, Stopped, Deactivate, Exit), Initializing)
  }
}
