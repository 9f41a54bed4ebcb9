/*
 * Decouples reading from a blocking InputStream by running a daemon thread that copies it, in
 * chunks of up to 4096 bytes, into a bounded queue that the stream's read methods consume. The
 * thread starts in the constructor and hands each chunk to put, which waits while the queued byte
 * total is at or above maxBytes. At end of input it sets endReached and enqueues an empty chunk.
 * Readers take chunks and step through them with currentBuffer and currentIndex. The first error
 * from either side is recorded in BoundedByteBuffer and rethrown to whichever side waits next.
 */
package com.quavenor.scala.collector.input

import java.io.{InputStream, IOException}
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.{AtomicReference, AtomicBoolean}
import java.util.concurrent.locks.ReentrantLock

import com.quavenor.util.scala.log.Logging

/**
 * maxBytes bounds the queued total, not a chunk, and put only waits once the total reaches it, so
 * the total can overshoot by one chunk: with maxBytes 5000 and 4096 queued, another 4096 is
 * accepted, giving 8192.
 */
class BoundedBufferInputStream(val in: InputStream, val maxBytes: Int) extends InputStream with Logging {
  private val endReached = new AtomicBoolean(false)

  private val boundedBuffer = new BoundedByteBuffer(maxBytes)
  /**
   * Null until the first take; after that it holds the chunk being consumed, with currentIndex as
   * the next unread position.
   */
  private var currentBuffer: Array[Byte] = null
  private var currentIndex = 0

  private var closed = false

  /**
   * The thread starts during construction, so bytes are pulled from in before any read call.
   */
  private val thread = new GobblerThread
  thread.setDaemon(true)
  thread.start

  override def read(): Int = {

    if (closed) {
      throw new IOException("stream closed already")
    }

    if (currentBuffer == null || currentIndex == currentBuffer.length) {
      // End of stream is reported only after the buffer is drained and the reader thread has seen
      // end of input. Otherwise take blocks until data, the empty end chunk or an error arrives.
      if (boundedBuffer.available == 0 && endReached.get) {
        return -1
      } else {
        currentBuffer = boundedBuffer.take
        currentIndex = 0
        if (currentBuffer.length == 0) return -1
      }
    }

    val i = currentBuffer(currentIndex) & 0xff
    currentIndex += 1
    i
  }

  override def read(b: Array[Byte], off: Int, len: Int): Int = {

    if (b == null) {
      throw new NullPointerException
    } else if (off < 0 || len < 0 || off + len > b.length || off + len < 0 || off > b.length) {
      throw new IndexOutOfBoundsException
    } else if (len == 0) {
      return 0
    }

    if (closed) {
      throw new IOException("stream closed already")
    }

    var filled = 0

    do {
      if (currentBuffer == null || currentIndex == currentBuffer.length) {
        // When no chunk is queued, bytes already copied are returned rather than blocking for
        // more; take blocks only when nothing was copied yet and end of input has not been seen.
        if (boundedBuffer.available == 0) {
          if (filled > 0) {
            return filled
          } else if (endReached.get) {
            return -1
          }
        }
        currentBuffer = boundedBuffer.take
        currentIndex = 0
      }

      val toFill = math.min(currentBuffer.length - currentIndex, len - filled)
      System.arraycopy(currentBuffer, currentIndex, b, off + filled, toFill)
      currentIndex += toFill
      filled += toFill
    } while (filled != len)

    filled
  }

  override def available(): Int = {
    // Unread bytes of the current chunk plus all queued bytes; the queued count can throw once the
    // queue is empty and an error is recorded.
    val residue = if (currentBuffer == null) 0 else (currentBuffer.length - currentIndex)
    residue + boundedBuffer.available
  }

  override def close(): Unit = {
    if (!closed) {
      closed = true

      in.close

      if (thread.isAlive) {
        // here we are just trying best effort to make that thread quit
        thread.interrupt
      }
    }
  }

  /**
   * Recording the cause after closing wakes a put or take waiting on the buffer, so it fails with
   * that cause.
   */
  def close(cause: Exception): Unit = {
    close()

    boundedBuffer.exceptionHappened(cause)
  }

  private class GobblerThread extends Thread {
    override def run(): Unit = {
      val buffSize = 4096
      var shouldQuit = false

      while (!shouldQuit) {
        try {
          val readBuff = new Array[Byte](buffSize)
          val avail = in.read(readBuff)

          if (avail <= 0) {
            endReached.set(true)
            // an empty chunk wakes a reader already waiting in take; it reads as end of input
            boundedBuffer.put(new Array[Byte](0))
            shouldQuit = true
          } else {
            // InputStream::read may return fewer bytes than the buffer size, so only the bytes
            // actually read are copied into a new array.
            val buff = if (avail == buffSize) readBuff else {
              val tmp = new Array[Byte](avail)
              System.arraycopy(readBuff, 0, tmp, 0, avail)
              tmp
            }
            boundedBuffer.put(buff)
          }
        } catch {
          case e: Throwable => {
            shouldQuit = true
            boundedBuffer.exceptionHappened(e)
          }
        }
      }
    }
  }
}

class BoundedByteBuffer(val maxCapacity: Int) extends Logging {

  private val _lock = new ReentrantLock
  private val notFull = _lock.newCondition
  private val notEmpty = _lock.newCondition

  private val bytesCache = scala.collection.mutable.Queue[Array[Byte]]()
  private var totalBytes = 0

  private val exception = new AtomicReference[Throwable](null)

  def put(bytes: Array[Byte]): Unit = {
    _lock.lock()
    try {
      // The wait is capped at 300 ms so the loop rechecks the recorded exception even if no signal
      // arrives.
      while (totalBytes >= maxCapacity && exception.get() == null) {  // wait and recheck
        notFull.await(300, TimeUnit.MILLISECONDS)
      }

      if (exception.get() != null) {
        throw exception.get() match {
          case ioe: IOException => ioe
          // Throwables other than IOException are wrapped, keeping only their message.
          case th: Throwable => new IOException(th.getMessage)
        }
      }

      bytesCache.enqueue(bytes)
      totalBytes += bytes.length

      notEmpty.signal
    } finally {
      _lock.unlock()
    }
  }

  def available: Int = {
    _lock.lock
    try {
      // Unlike put and take, this rethrows the recorded throwable unwrapped, and only when no
      // bytes remain.
      if (totalBytes == 0 && exception.get() != null) {
        throw exception.get()
      }

      totalBytes  // even if exception happens, we still return total available bytes
    } finally {
      _lock.unlock
    }
  }

  def take: Array[Byte] = {
    _lock.lock
    try {
      while (bytesCache.isEmpty && exception.get() == null) {  // wait and recheck
        notEmpty.await(300, TimeUnit.MILLISECONDS)
      }

      // Chunks queued before an error are still handed out; the error is thrown only once the
      // queue is empty.
      if (bytesCache.isEmpty && exception.get() != null) {
        throw exception.get() match {
          case ioe: IOException => ioe
          case th: Throwable => new IOException(th.getMessage)
        }
      }

      val bytes = bytesCache.dequeue()
      totalBytes -= bytes.length

      if (totalBytes < maxCapacity) {
        notFull.signal
      }

      bytes
    } finally {
      _lock.unlock
    }
  }

  def exceptionHappened(cause: Throwable): Unit = {
    // compareAndSet keeps only the first cause; later ones are dropped and send no signals.
    if (exception.compareAndSet(null, cause)) {
      _lock.lock()
      try {
        notEmpty.signal
        notFull.signal
      } finally {
        _lock.unlock()
      }
    }
  }
}
