/*
 * A StateMachine named "Collector"; CollectorControl.apply builds machines through it.
 */
package com.quavenor.scala.collector.state

import com.quavenor.util.scala.state._

object CollectorStateMachine extends StateMachine("Collector")
