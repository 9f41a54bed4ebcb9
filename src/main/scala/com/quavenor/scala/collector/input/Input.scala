/*
 * Builds and runs a processing pipeline for one input source of raw units of type T, ending in
 * batched groups of collector messages handed to the blade. Each unit passes in this order:
 * position capture, boundary detection, position release, conversion to a CollectorMessage,
 * buffering into a MessageGroup, counting and source tagging. A position queue shared by the
 * capture and release processors lets currentPosition follow the last unit that has left the
 * boundary detector. setBladePipeline builds the chain once, and stop tears it down, restores the
 * last position and clears state so a later call can build it again.
 */
package com.quavenor.scala.collector.input

import java.util.concurrent.atomic.AtomicBoolean
import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMetadata, CollectorMetric}
import collection.mutable.{ArrayBuffer, Buffer}
import com.quavenor.scala.collector.input.processor.{CounterProcessor, SourceAdderProcessor}
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.scala.collector.blade.BladeConfigurationTrait
import java.net.InetAddress
import collection.mutable
import com.quavenor.util.Util
import com.quavenor.util.scala.lifecycle.SafeRunnable
import com.quavenor.util.scala.configuration.ModuleConfiguration
import com.quavenor.util.scala.pipeline._

/**
 * numUnits is how many raw units the boundary detector combined into this message, and it sets how
 * many queued positions are released for it.
 */
case class MessageUnit[T](message:T, numUnits:Int)

case class MessageGroup(messages:List[CollectorMessage])

trait Input[T] extends SafeRunnable with ModuleConfiguration {
  val metadata = Metadata(host = host,category = category, name = name)

  protected var _currentPosition: String = null
  def currentPosition: String = _currentPosition
  /**
   * Filled by MessageUnitInProcessor and drained by BoundaryOutputProcessor, so every access locks
   * the queue itself.
   */
  private val _posForUnconverted: mutable.Queue[String] = new mutable.Queue()

  var _pipeline: Pipeline[T] = null
  protected var _boundaryDetector: Processor[T, MessageUnit[T]] = null
  protected var _bufferingProcessor: Processor[CollectorMessage,MessageGroup] = null
  var throttlePerMsgNum = 80
  /**
   * Read from configuration once, when the trait is initialised, with a default of 200.
   */
  var messageBufferSize = config.getInt("input.buffer.size", 200)

  val _running:AtomicBoolean = new AtomicBoolean(false)
  def running = _running.get
  def running_=(r:Boolean) {
    _running.set(r)
  }

  def start {
    _running.set(true)
  }

  def stop {
    // compareAndSet lets only the first stop after start do the teardown, so repeated or
    // concurrent stops do nothing.
    if(_running.compareAndSet(true, false)) {
      info("Stop input %s".format(this.name))

      //stop boundary detector
      if (_boundaryDetector != null) _boundaryDetector.stop

      //stop buffering processor
      if (_bufferingProcessor != null) _bufferingProcessor.stop

      //restore last stored position
      if (currentPosition != null) restoreLastStoredPosition(currentPosition)
      // Positions of units still inside the boundary detector are dropped, because reading resumes
      // from the last released position.
      _posForUnconverted.clear

      // Clearing the pipeline lets the next setBladePipeline call build a fresh chain.
      _pipeline = null
    } 
  }

  def pipeline : Pipeline[T] = _pipeline

  def setBladePipeline(p:Pipeline[MessageGroup]) {
    synchronized {
      // Later calls are ignored until stop clears _pipeline, so the chain is built only once.
      if(_pipeline == null) {
        _pipeline = new Pipeline[T]
        _pipeline.connect(configurePipeline(_pipeline), p)
      }
    }
  }

  /**
   * Returns the last processor in the chain, which setBladePipeline connects to the blade
   * pipeline.
   */
  protected def configurePipeline(p: Pipeline[T]): Processor[_, MessageGroup] = {
    _boundaryDetector = makeBoundaryDetector

    _bufferingProcessor = createBufferingProcessor
    val boundaryOutProcessor = new BoundaryOutputProcessor()
    val sourceAdderProcessor = new SourceAdderProcessor(this)
    val converter = makeConverter
    val counterProcessor = new CounterProcessor

    p.connect(new MessageUnitInProcessor, _boundaryDetector)
    p.connect(_boundaryDetector, boundaryOutProcessor)
    p.connect(boundaryOutProcessor, converter)
    p.connect(converter, _bufferingProcessor)
    p.connect(_bufferingProcessor, counterProcessor)
    p.connect(counterProcessor, sourceAdderProcessor)
    return sourceAdderProcessor
  }

  def host:String = {
    try {
      InetAddress.getLocalHost.getHostName
    } catch {
      case e:Exception => {
        info(e, "can't resolve localhost")
        "localhost"
      }
    }
  }

  def name: String
  def category: String

  override def toString: String = name

  /**
   * Equality and hashCode use only name, and erasure means the type parameter is not checked.
   */
  override def equals(that: Any) = that.isInstanceOf[Input[T]] && that.asInstanceOf[Input[T]].name.equals(name)
  override def hashCode = name.hashCode

  def overrideMetaData(cmd:CollectorMetadata) {
    // A null or empty value in the override keeps the current metadata value.
    if (cmd.category != null && cmd.category != "") {
      metadata.category = cmd.category
    }
    if (cmd.host != null && cmd.host != "") {
      metadata.host = cmd.host
    }
  }

  /**
   * The default returns null, so nothing is queued and currentPosition stays null.
   */
  protected def getPositionToStore : String = null
  def restoreLastStoredPosition(pos:String) {}

  def addMetrics(collectorMetric:CollectorMetric)
  def getBladeConfiguration:BladeConfigurationTrait
  def makeConverter: Processor[T, CollectorMessage]
  def makeBoundaryDetector: Processor[T, MessageUnit[T]] = new SingleUnitBoundaryDetector[T]()

  protected def createBufferingProcessor = {
    val buffering = new GroupForwardBufferingProcessor(messageBufferSize, 500, name, "msgs")
    buffering.threadPool =
        new ManagedThreadPool(16, 1, 1, 15000L,
          "%s Buffer Consumer".format(name), true, false)
    buffering
  }

  /**
   * get the position to store first, then send the msg to the boundary detector
   */
  class MessageUnitInProcessor extends Processor[T,T] {
    override def process(in: Wire[T], unitOfMessage: T, outs: Seq[Wire[T]]) {
      val pos = getPositionToStore
      if(pos != null) {
        _posForUnconverted.synchronized {
          _posForUnconverted.enqueue(pos)
        }
      }
      send(unitOfMessage)
    }
  }

  class BoundaryOutputProcessor extends Processor[MessageUnit[T],T] {
    var msgCount:Long = 0
    override def process(in: Wire[MessageUnit[T]], msgUnit: MessageUnit[T], outs: Seq[Wire[T]]) {

      // Example: with numUnits 3 and the queue [a, b, c, d], a and b are discarded and c is
      // returned, which leaves d. An empty queue gives null.
      _currentPosition = _posForUnconverted.synchronized {
        if(_posForUnconverted.isEmpty) null
        else {
          1.to(msgUnit.numUnits -1).foreach { _ =>
            _posForUnconverted.dequeue
          }
          _posForUnconverted.dequeue
        }
      }

      send(msgUnit.message)

      if(getBladeConfiguration != null) {
        getBladeConfiguration.requestSave
      }
      msgCount += 1
      // With the default of 80, the 81st message causes a 30 ms pause and the count restarts.
      if(msgCount > throttlePerMsgNum) {
        Util.sleep(30)
        msgCount = 0
      }
    }
  }

  class GroupForwardBufferingProcessor(bufferSize: Int, windowSize: Long, name: String, inputName: String) extends
      BufferingProcessor[CollectorMessage, MessageGroup](bufferSize, windowSize, name, inputName) {
    def processBuffer(buffer: Buffer[CollectorMessage]) {
      // Copying into a new list keeps the group independent of later changes to the buffer.
      val messages = new ArrayBuffer[CollectorMessage](buffer.size)
      buffer foreach (msg => {messages += msg})
      send(new MessageGroup(messages.toList))
    }

    override def stop {
      // Flushing first sends any buffered messages as a final group before the aggregator and its
      // pool shut down.
      aggregator.flush
      aggregator.stop
      threadPool.getExecutorService.shutdown
    }

  }

}
