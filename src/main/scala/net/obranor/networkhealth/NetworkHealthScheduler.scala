/*
 * Runs a recurring network connectivity test for the hub, driven by config read once when the
 * object initializes. If a test is configured, an indefinitely repeating task loads a stored query
 * and sends a renamed copy to the adapters. After the configured time limit, a one-shot follow-up
 * records the copy's id, reads back its latest results and emails node admins, with the network
 * admin in cc, about results that are not CrcResult. restart and stop act on that task and do
 * nothing when no test is configured.
 */
package net.obranor.networkhealth

import java.util.concurrent.Executors

import cats.effect.{IO, Timer}
import cats.implicits._
import net.obranor.config.{ConfigExtensions, ConfigSource}
import net.obranor.crypto.BouncyKeyStoreCollection
import net.obranor.http4s.catsio.IOScheduler
import net.obranor.hub.HubDispatcher
import net.obranor.hub.data.store.{ConnectivityTestResult, HubDb}
import net.obranor.log.Log
import net.obranor.networkhealth.template.NetworkHealthEmailer
import net.obranor.protocol.version.{QueryId, ResearcherId}
import net.obranor.protocol.version.v1.{Network, Node, Query, Researcher, Result, RunQueryAtHub, Topic}
import io.circe.config.syntax._
import io.circe.generic.auto._
import net.obranor.protocol.version.v1.{ConnectivityTest, CrcResult}

import scala.collection.immutable.Iterable
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.control.NonFatal

object NetworkHealthScheduler {

  /**
   * Built on first access to the object; None when config has no test or fails to load, which
   * makes restart and stop no-ops.
   */
  private val scheduler = scheduleConnectivityTest

  /**
   * Lazy, so it is created only on first use, even though it is declared after scheduler; it runs
   * on a two-thread scheduled pool.
   */
  implicit lazy val timer: Timer[IO] = IO.timer(ExecutionContext.fromExecutor(Executors.newScheduledThreadPool(2)))

  def restart(): IO[Unit] = scheduler.fold(IO.unit)(_.restart())

  def stop(): IO[Unit] = scheduler.fold(IO.unit)(_.stop())

  /**
   * The certificate collection is loaded from config even when no test is configured, because it
   * is read before the map.
   */
  private def scheduleConnectivityTest: Option[IOScheduler] = {
    val connectivityTestDataOption = ConnectivityTestData.fromConfig
    val certCollection = BouncyKeyStoreCollection.fromConfig
    connectivityTestDataOption map { connectivityTestData =>
      Log.debug("Starting the connectivity test scheduler")
      IOScheduler.scheduleIndefinitely(connectivityTestData.delay, connectivityTestData.interval,
        connectivityTest(connectivityTestData, certCollection), "NetworkHealthScheduler")
    }
  }

  /**
   * The copy keeps the original's definition, output types, origin node, topic and project, but
   * takes the researcher from the argument and a name with the current epoch millis appended. The
   * yielded copy's id is what later keys the results lookup.
   */
  private def runQuery(queryId: QueryId, originalQuery: Query, researcher: Researcher, topic: Topic, certCollection: BouncyKeyStoreCollection): IO[Query] = {
    val query = Query.create(
      queryDefinitionXml = originalQuery.queryDefinitionXml,
      outputTypesXml = originalQuery.outputTypesXml,
      queryName = s"ConnectivityTest_${System.currentTimeMillis()}",
      nodeOfOriginId = originalQuery.nodeOfOriginId,
      researcherId = researcher.id,
      topicId = originalQuery.topicId,
      projectName = originalQuery.projectName,
      certCollection = certCollection)

    for {
      _ <- IO(Log.debug(s"About to run the connectivity test with new query id ${query.id}"))
      _ <- HubDispatcher.sendQueryToAdaptersIO(RunQueryAtHub(query, researcher, topic), 0)
      _ <- IO(Log.info("Finished starting the connectivity test"))
    } yield query
  }

  /**
   * Stores only the copy's id; results themselves are not written here.
   */
  private def updateConnectivityTestResults(query: Query): IO[Unit] = {
    for {
      _ <- IO(Log.debug(s"Updating the database with the latest connectivity test results"))
      connectivityTest = ConnectivityTestResult(query.id.underlying)
      _ <- HubDb.db.insertConnectivityTestResultIO(connectivityTest)
    } yield ()
  }

  /**
   * A CrcResult counts as success and is only logged; any other result type counts as a failure.
   * The per-result IOs run in order through sequence_, so an empty result set does nothing. If the
   * node is not found, no email is sent.
   */
  private def sendEmailsIO(query: Query, queryResults: Iterable[Result]): IO[Unit] = {
    queryResults.map { result: Result =>
      result match {
        case e: CrcResult => IO(Log.debug(s"Successfully ran connectivity test on node ${e.adapterNodeName}"))
        case _ =>
          for {
            // Without a network the email is still sent, just with no cc
            network <- HubDb.db.selectTheNetworkIO().map(Some(_)).handleErrorWith(_ => IO(None))
            maybeNode <- HubDb.db.selectNodeIO(result.adapterNodeId)
          } yield {
            maybeNode.foreach { node: Node =>
              if (node.adminEmail.nonEmpty) {
                Log.debug(s"Sending email for connectivity test for node ${node.name} to ${node.adminEmail}")
                val toList = List(node.adminEmail)
                // The cc list holds the network admin's address if the network lookup succeeded,
                // otherwise it is empty.
                val ccList = network.fold(List.empty[String])((n: Network) => List(n.adminEmail))

                NetworkHealthEmailer(ConfigSource.config).sendConnectivityIssueEmail(query, result, toList, ccList)
              } else {
                Log.error(s"Could not find email for connectivity test for ${node.name}")
              }
            }
          }
        }
    }.toList.sequence_
  }

  private def checkAndReportErrorsIO(query: Query): IO[Unit] = {
    for {
      queryResults <- HubDb.db.selectMostRecentResultsForQueryIO(query.id.underlying)
      _ <- IO(Log.debug(s"Checking for and reporting any errors with running the connectivity test query with id ${query.id.underlying}"))
      _ <- sendEmailsIO(query, queryResults)
    } yield ()
  }

  /**
   * The result row is inserted before any emails are sent, so a failure while emailing still
   * leaves the row recorded.
   */
  private def testAfterTimeLimit(query: Query): IO[Unit] = {
    for {
      _ <- IO(Log.debug(s"Connectivity test time limit reached... performing update"))
      _ <- updateConnectivityTestResults(query)
      _ <- checkAndReportErrorsIO(query)
    } yield ()
  }

  /**
   * A missing stored query raises ConnectivityTestException and fails this run. The researcher and
   * topic must exist, since they are unwrapped with get.
   */
  private def connectivityTest(testData: ConnectivityTestData, certCollection: BouncyKeyStoreCollection): IO[Unit] = {
    for {
      _ <- IO(Log.info("Starting the connectivity test"))
      originalQuery <- HubDb.db.selectQueryIO(testData.queryId.underlying).map(_.getOrElse(throw ConnectivityTestException("Error retrieving query from the database")))
      researcher <- HubDb.db.selectResearcherByIdIO(testData.researcherId.underlying)
      topic <- HubDb.db.selectTopicByIdIO(originalQuery.topicId)
      query <- runQuery(testData.queryId, originalQuery, researcher.get, topic.get, certCollection)
      // Each run schedules and starts its own one-shot check, so every copy gets its own follow-up
      // after timeLimit.
      _ <- IOScheduler.scheduleOnce(testData.timeLimit, testAfterTimeLimit(query), "NetworkHealthScheduler.testAfterTimeLimit").restart()
    } yield ()
  }
}

/**
 * Holds the parsed test settings: delay and interval drive the repeating task, and timeLimit is
 * the wait before results are checked.
 */
case class ConnectivityTestData(queryId: QueryId, researcherId: ResearcherId, interval: FiniteDuration, timeLimit: FiniteDuration, delay: FiniteDuration)

object ConnectivityTestData {

  def fromConfig: Option[ConnectivityTestData] = {
    val connectivityTestConfig = ConfigSource.config.getConfigOrEmpty("shrine.hub.networkHealth.connectivityTest")

    // A missing or empty queryId means no test is configured; this is logged at debug, not as an
    // error.
    if (connectivityTestConfig.hasPath("queryId") && connectivityTestConfig.getString("queryId").nonEmpty) {
      connectivityTestConfig.as[ConnectivityTest] match {
        case Right(connectivityTest) =>
          fromConnectivityTest(connectivityTest)

        case Left(e) =>
          Log.error(s"An error occurred while loading the network health connectivity test config: $e")
          None
      }
    } else {
      Log.debug("No connectivity test configured")
      None
    }
  }

  /**
   * Blocks through unsafeRunSync on the database lookup. For example, queryId "abc" makes toLong
   * throw NumberFormatException; this is logged and yields None. An unknown id also yields None.
   */
  def fromConnectivityTest(connectivityTest: ConnectivityTest): Option[ConnectivityTestData] = {
    // Inputs like "Inf" parse but are not finite and are rejected. These values are lazy, so this
    // and toLong throw inside the IO below, where handleErrorWith catches them.
    def parseDuration(durationString: String) = {
      Some(Duration(durationString))
        .collect { case fd: FiniteDuration => fd }
        .getOrElse(throw new NumberFormatException(s"$durationString is not a FiniteDuration"))
    }

    lazy val interval = parseDuration(connectivityTest.interval)
    lazy val timeLimit = parseDuration(connectivityTest.timeLimit)
    lazy val delay = parseDuration(connectivityTest.delay)
    lazy val queryId = connectivityTest.queryId.toLong

    val testData: IO[Option[ConnectivityTestData]] = for {
      // IO.suspend delays reading queryId until the IO runs, so a bad id fails inside the IO
      // rather than here.
      maybeQuery <- IO.suspend(HubDb.db.selectQueryIO(queryId))
    } yield maybeQuery match {
        case Some(q) =>
          Log.debug(s"Found query with id $queryId and about to schedule the network health connectivity test")
          // The researcher id comes from the stored query, not from config.
          Some(ConnectivityTestData(new QueryId(queryId), new ResearcherId(q.researcherId), interval, timeLimit, delay))
        case None =>
          Log.error(s"Unable to find the query id specified for the connectivity test")
          None
      }
      // Database and config errors disable the test instead of failing startup.
      testData.handleErrorWith {
        case NonFatal(nfx) =>
          Log.error(s"An error occurred while loading the networkHealth config in shrine.conf", nfx)
          IO(None)
      }.unsafeRunSync()
  }
}
