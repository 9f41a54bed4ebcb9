/*
 * Embeds a persistent HornetQ server whose journal, paging, bindings and large-message files live
 * under homeDir, and hands out in-VM client sessions to it. start builds the server from
 * createServer, then a locator and session factory that reach it through an in-VM connector
 * carrying the same server id as the acceptor. It then opens a management session and makes sure
 * the durable pile queue exists. stop closes those objects from session down to server, and the
 * session factory methods rely on start having run first.
 */
package com.quavenor.scala.collector

import java.io.File
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import com.quavenor.util.Util
import com.quavenor.util.scala.log.Logging
import org.hornetq.api.core._
import org.hornetq.core.settings.impl.{AddressSettings, AddressFullMessagePolicy}
import org.hornetq.core.config.impl.ConfigurationImpl
import java.util.{HashMap => JHashMap}
import org.hornetq.core.server._
import org.hornetq.api.core.client._
import org.hornetq.core.remoting.impl.invm.{InVMConnectorFactory, InVMAcceptorFactory}
import org.hornetq.core.server.HornetQServer
import org.hornetq.core.server.HornetQServers
import org.hornetq.core.server.JournalType

object HornetQJournal {
  def apply(homeDir: File) = new HornetQJournal(homeDir)

  val PILE_ADDRESS = "pile-data"
  val PILE_DATA_QUEUE = "pile-data-queue"
  val ONE_MEGABYTES = 1024 * 1024
  /**
   * Shared by every instance in the JVM: each journal takes the next value, starting at 0, so two
   * journals in one process get distinct in-VM server ids.
   */
  val SERVER_ID = new AtomicInteger(0)
}

class HornetQJournal(homeDir: File) extends Logging {
  private val _running = new AtomicBoolean(false)
  def running = _running.get

  /**
   * These tunables are read only by createServer and start, so changing them after start has no
   * effect on the running server.
   */
  var journalMinFiles = 4
  var journalFileSize = 4 * HornetQJournal.ONE_MEGABYTES
  var journalBufferSize = 16 * HornetQJournal.ONE_MEGABYTES

  private var server: HornetQServer = null
  var serverLocator: ServerLocator = null
  private var sessionFactory: ClientSessionFactory = null
  private var managementSession: ClientSession = null
  /**
   * The same id goes on the acceptor in createServer and on the connector in start; the in-VM
   * connector finds its server by this id, so the two must match.
   */
  val serverId = HornetQJournal.SERVER_ID.getAndIncrement()

  def start() {
    // The compare-and-set turns a second start into a no-op while the journal is already running.
    if (_running.compareAndSet(false, true)) {
      server = createServer
      server.start()

      // Build a server locator with customized server id.
      val extraConfig = new JHashMap[String, AnyRef]
      extraConfig.put("server-id", Int.box(serverId))
      serverLocator = HornetQClient.createServerLocatorWithoutHA(new TransportConfiguration(
        classOf[InVMConnectorFactory].getName, extraConfig))
      // A TTL of -1 and a check period of Long.MaxValue keep the in-VM connection from being
      // dropped for missed pings.
      serverLocator.setConnectionTTL(-1)
      serverLocator.setClientFailureCheckPeriod(Long.MaxValue)
      // With the default 16 MiB buffer, any message under 16 MiB is sent as a regular message.
      serverLocator.setMinLargeMessageSize(journalBufferSize) // avoid creating large message temporary files
      serverLocator.setConsumerWindowSize(4 * HornetQJournal.ONE_MEGABYTES)

      sessionFactory = serverLocator.createSessionFactory()
      managementSession = createSession
      createQueueIfNotExist(HornetQJournal.PILE_ADDRESS, HornetQJournal.PILE_DATA_QUEUE)
    }
  }

  def stop() {
    // Only the first stop after a start does anything, and each close is wrapped on its own so one
    // failure still lets the later resources close.
    if (_running.compareAndSet(true, false)) {
      try { managementSession.close() } catch { case _ => Util.noop }
      try { sessionFactory.close() } catch { case _ => Util.noop }
      try { serverLocator.close() } catch { case _ => Util.noop }
      try { server.stop(false) } catch { case _ => Util.noop }
    }
  }

  def createServer: HornetQServer = {
    val config = new ConfigurationImpl()
    config.setPersistenceEnabled(true)
    config.setSecurityEnabled(false)

    // Use in vm acceptor to communicate between local clients.
    val extraConfig = new JHashMap[String, AnyRef]
    extraConfig.put("server-id", Int.box(serverId))
    config.getAcceptorConfigurations.add(new TransportConfiguration(
      classOf[InVMAcceptorFactory].getName, extraConfig))

    // Set up journal, paging, binding and large message directories.
    val journal = new File(homeDir, "journal")
    config.setJournalDirectory(journal.getCanonicalPath)
    val paging = new File(homeDir, "paging")
    config.setPagingDirectory(paging.getCanonicalPath)
    val binding = new File(homeDir, "binding")
    config.setBindingsDirectory(binding.getCanonicalPath)
    val largeMessage = new File(homeDir, "large-messages")
    config.setLargeMessagesDirectory(largeMessage.getCanonicalPath)
    config.setMessageExpiryScanPeriod(-1) // disable message expiry thread

    // thread pool for general tasks
    config.setThreadPoolMaxSize(4)
    config.setScheduledThreadPoolMaxSize(2)

    // journal buffer and file sizes, use NIO
    config.setJournalBufferSize_AIO(journalBufferSize)
    config.setJournalBufferSize_NIO(journalBufferSize)
    config.setJournalFileSize(journalFileSize)
    config.setJournalMinFiles(journalMinFiles)
    config.setJournalType(JournalType.NIO)

    // address setting, 20M max size [if applicable], page to disk if max reached
    val addressSettings = new JHashMap[String, AddressSettings]
    val pileAddrSetting = new AddressSettings()
    // Once the pile address holds 20 MiB, new messages are paged to disk in 2 MiB page files
    // instead of being blocked or dropped.
    pileAddrSetting.setAddressFullMessagePolicy(AddressFullMessagePolicy.PAGE)
    pileAddrSetting.setMaxSizeBytes(20 * HornetQJournal.ONE_MEGABYTES)
    pileAddrSetting.setPageSizeBytes(2 * HornetQJournal.ONE_MEGABYTES)
    addressSettings.put(HornetQJournal.PILE_ADDRESS, pileAddrSetting)
    config.setAddressesSettings(addressSettings)

    // disable cluster
    config.setClustered(false)
    config.setClusterUser("non-exist")

    HornetQServers.newHornetQServer(config)
  }

  /**
   * The lookup is by queue name only, so an existing queue of that name is kept even if it is
   * bound elsewhere; a new one is created durable.
   */
  private def createQueueIfNotExist(address: String, queueName: String): Unit = {
    val queueQuery = managementSession.queueQuery(new SimpleString(queueName))
    if (!queueQuery.isExists) {
      info("Creating queue %s at address %s".format(queueName, address))
      managementSession.createQueue(address, queueName, true)
    }
  }

  /**
   * Sends and acknowledgements on this session take effect only when the caller commits.
   */
  def createTransactedSession: ClientSession = {
    sessionFactory.createTransactedSession()
  }

  def createSession: ClientSession = {
    // Arguments are xa = false, autoCommitSends = true, autoCommitAcks = true, so each send and
    // ack takes effect at once.
    sessionFactory.createSession(false, true, true)
  }
}
