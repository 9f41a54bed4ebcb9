package com.quavenor.util.scala.state

import org.apache.mina.statemachine.{State, StateMachineProxyBuilder}
import org.apache.mina.statemachine.context.{SingletonStateContextLookup, StateContext}
import org.apache.mina.statemachine.event.Event
import org.apache.mina.statemachine.transition.{AbstractTransition, NoopTransition}

/**
 * Transitions on MINA states. An event is tried on the current state, then on its ancestors; a
 * transition takes its event id, or any with "*", runs fn with the event and moves to next, or
 * stays when next is null.
 */
object ScalaTransition {
  def transition(state: State, eventId: String, next: State, fn: Event => Unit) {
    state.addTransition(new AbstractTransition(eventId, next) {
      def doExecute(event: Event) = { fn(event); true }
    })
  }

  def transition(states: Array[State], eventId: String, next: State)(fn: Event => Unit) {
    states.foreach(transition(_, eventId, next, fn))
  }

  /** Takes the event in that state and does nothing. */
  def noop(state: State, eventId: String) {
    state.addTransition(new NoopTransition(eventId))
  }
}

/**
 * Builds MINA state machines behind a proxy of an interface: each call is the event named after
 * the method, with the call's arguments. A machine has one context, so this object can tell the
 * current state of the machine it built last.
 */
class StateMachine(name: String) {
  @volatile private var context: StateContext = null

  def apply[T](iface: Class[T], states: Array[State], start: State): T = {
    val lookup = new SingletonStateContextLookup
    context = lookup.lookup(Array())
    context.setCurrentState(start)
    new StateMachineProxyBuilder().setName(name).setStateContextLookup(lookup)
      .create(iface, new org.apache.mina.statemachine.StateMachine(states, start.getId))
  }

  def getCurrentState: State = context.getCurrentState

  def isCurrentStateDescendantOf(state: State): Boolean =
    Iterator.iterate(getCurrentState)(_.getParent).takeWhile(_ != null).contains(state)
}
