/*
 * Persists each message passing through the pipeline to an Avro binary file before forwarding it,
 * so events can be replayed later. Cache appends records under the writer's lock. processMessages,
 * under the same lock, closes the current file, renames it with a timestamp, reopens a fresh file
 * and hands the renamed file to a CacheProcessor on the thread pool. CacheProcessor decodes each
 * record back into the pipeline and deletes the file on success. After a clean run it retries
 * earlier files marked cacheError, stopping at the first failure.
 */
package com.quavenor.scala.collector.cache

import java.io.{FileInputStream, FileOutputStream, File}
import com.quavenor.util.scala.pipeline._
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io._
import com.quavenor.util.scala.log.Logging
import org.apache.commons.io.FileUtils
import com.quavenor.util.concurrent.ManagedThreadPool
import resource._

class Cache[T](name: String, schema: Schema) extends Processor[T, T] with Logging
{

	var pipeline: Pipeline[T] = null
	private var cacheFile = new File( ".%s-offlineCache".format(name))
	var threadPool: ManagedThreadPool = null

	def setPipeline(pipeline: Pipeline[T]) {
		this.pipeline = pipeline
	}

	/**
	 * Appends rather than truncates, so records left from an earlier run are kept; until this or a
	 * rotation runs, encoder is null and store cannot write.
	 */
	def setCacheFile(cacheFile: File) = {
		this.cacheFile = cacheFile
		this.out = new FileOutputStream(cacheFile, true)
		encoder = new BinaryEncoder(out)

	}

	/**
	 * The writer's monitor is shared by store and processMessages, so no record is written while
	 * the file is being swapped.
	 */
	val writer = new GenericDatumWriter[T](schema)

	var out: FileOutputStream = null

	var encoder: BinaryEncoder = null

	/**
	 * Counts records written since the last rotation.
	 */
	var currentElementCount = 0

	def store(message: T) = {
		writer.synchronized
		{

			currentElementCount += 1;
			writer.write(message, encoder)
		}
	}

	def processMessages {
		writer.synchronized {
			try {
				if (out != null) {
					out.close
				}

				if (cacheFile.exists()) {
					val toProcessFile = new File(cacheFile.getParentFile, "%s-offlineCache-%d".format(name, System.currentTimeMillis()));
					FileUtils.moveFile(cacheFile, toProcessFile)

					// The old file was just moved away, so a plain new stream starts an empty
					// file.
					out = new FileOutputStream(cacheFile)
					encoder = new BinaryEncoder(out)
					currentElementCount = 0

					// pipeline and threadPool must be set before this point; the replay runs on a
					// pool thread, not the caller's.
					threadPool.getExecutorService.execute(new CacheProcessor[T](name, toProcessFile, schema, pipeline))
				}
			}
			catch {
				case e: Throwable => error(e, "Error while processing cache")
			}
		}
	}

	def process(in: Wire[T], message: T, outs: Seq[Wire[T]]): Unit = {
		store(message)
		// The message is stored first, so it is on disk even if send throws.
		send(message)
	}
}

class CacheProcessor[T](val cacheName: String, val cacheFile: File, schema: Schema, pipeline: Pipeline[T]) extends Runnable with Logging
{
	def run() {

		if (cacheFile.exists()) {
			// a bare relative name has no parent of its own
			val parentDir = cacheFile.getAbsoluteFile.getParentFile
			// Older cacheError files are retried only when the freshly rotated file went through.
			val success = sendFile(cacheFile, false)
			if (success) {
				val errorFiles = parentDir.listFiles(
					new java.io.FilenameFilter() {
						def accept(dir: File, name: String) = {
							// With name "events", a failed "events-offlineCache-<millis>" becomes
							// "events-offlineCache-<millis>-cacheError" and matches here.
							name.endsWith("cacheError") && name.startsWith(cacheName)
						}
					}
				)

				var doneRight = true;
				// The guard stops at the first failed retry, leaving the remaining files for a
				// later run.
				for {file <- errorFiles
					if (doneRight)} {
					doneRight = sendFile(file, true)
				}
			}
		}
	}

	// returns false if sending the file's events to the pipeline failed
	def sendFile(file: File, alreadyErrorFile: Boolean): Boolean = {
		info("Processing events cached at file %s", file.getCanonicalPath)
		var retval = false
		val fileName = file.getCanonicalPath
		for {in <- managed(new FileInputStream(file))} {
			val reader = new org.apache.avro.specific.SpecificDatumReader[T](schema)
			val decoder = org.apache.avro.io.DecoderFactory.defaultFactory().createBinaryDecoder(in, null)
			var errorHappened = false

			while (!decoder.isEnd() && !errorHappened) {
				val data = try {
					// Passing null as the reuse object makes the reader build a new record each
					// time.
					reader.read(null.asInstanceOf[T], decoder)
				} catch {
					// if we are not able to read the data there isn't much we can do so lets move the file out...
					case e: Throwable => {
						// A "-readError" suffix does not end in "cacheError", so these files are
						// never retried.
						val readFailFile = new File(file.getParentFile, "%s-readError".format(file.getName))
						org.apache.commons.io.FileUtils.moveFile(file, readFailFile)
						error(e, "Error reading cache file %s, moved to %s", fileName, readFailFile)
						retval = true;
						errorHappened = true;
						null.asInstanceOf[T]
					}
				}

				if (!errorHappened) {
					try {
						pipeline << data
					} catch {
						case e: Throwable => {
							errorHappened = true
							retval = false
							// An error file that fails again keeps its name so a later run can
							// retry it.
							if (alreadyErrorFile) {
								warn(e, "Error sending out file %s, so leave it".format(fileName))
							} else {
								val errorCacheFile = new File(file.getParentFile, "%s-cacheError".format(file.getName))
								org.apache.commons.io.FileUtils.moveFile(file, errorCacheFile)
								error(e, "Error while processing the cache file %s, copied to %s", fileName, errorCacheFile)
							}
						}
					}
				}
			}
			// Returning here skips the delete below, so a file that failed stays on disk.
			if (errorHappened) {
				return retval
			}
		}
		info("All events in file %s were processed", file.getCanonicalPath)
		// Reached only after every record was pushed into the pipeline.
		file.delete()
		true
	}
}
