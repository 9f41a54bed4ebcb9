package com.quavenor.util.scala.pipeline

/** What a wire can lead into: a processor, or another pipeline (its first processor). */
trait Target[T] {
  private[pipeline] def accept(in: Wire[T], item: T)
}

/** One connection. Items put in with << reach the target at once, on the caller's thread. */
class Wire[T](to: Target[T]) {
  def <<(item: T) { to.accept(this, item) }
}

/**
 * Gets each item with the wire it came in on and the wires leading out of it; what it sends goes
 * down every out wire.
 */
trait Processor[I, O] extends Target[I] {
  @volatile private[pipeline] var outWires: Seq[Wire[O]] = Vector()

  private[pipeline] def accept(in: Wire[I], item: I) { process(in, item, outWires) }

  def process(in: Wire[I], item: I, outs: Seq[Wire[O]])

  def send(item: O) { send(outWires, item) }

  def send(outs: Seq[Wire[O]], item: O) { outs.foreach(_ << item) }

  def stop {}
}

/**
 * Processors joined by wires. The first processor connected is the head that << feeds; a
 * processor connected to another pipeline sends into that pipeline's head.
 */
class Pipeline[T] extends Target[T] {
  @volatile private var head: Wire[T] = null

  def connect[B](from: Processor[_, B], to: Target[B]) {
    if (head == null) head = new Wire(from.asInstanceOf[Processor[T, B]])
    from.outWires :+= new Wire(to)
  }

  def <<(item: T) { head << item }

  private[pipeline] def accept(in: Wire[T], item: T) { this << item }
}

/** Ends a pipeline: takes every item and passes nothing on. */
class DevNull[T] extends Processor[T, T] {
  def process(in: Wire[T], item: T, outs: Seq[Wire[T]]) {}
}
