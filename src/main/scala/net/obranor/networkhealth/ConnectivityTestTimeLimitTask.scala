/*
 * Once a connectivity test's time limit runs out, this task records a result row for the test's
 * query and then emails the admins of nodes whose answers were not successful. The `run` method
 * starts `connectivityTestTimeLimitHandler`, which chains the database insert with
 * `checkAndReportErrorsIO` and blocks until both finish. `checkAndReportErrorsIO` loads the
 * query's most recent results and hands them to `sendEmailsIO`, which builds one effect per result
 * and runs them in order.
 */
package net.obranor.networkhealth

import java.util.TimerTask

import cats.effect.IO
import cats.implicits._
import net.obranor.hub.data.store.{ConnectivityTestResult, HubDb}
import net.obranor.log.Log
import net.obranor.networkhealth.template.NetworkHealthEmailer
import net.obranor.protocol.version.v1.{CrcResult, Query, Result}
import net.obranor.config.ConfigSource
import scala.collection.immutable.Iterable
import scala.concurrent.duration.FiniteDuration

/**
  * Runs once the connectivity test time limit is reached: records the test and e-mails the admins of failing nodes.
  */
class ConnectivityTestTimeLimitTask(query: Query, connectivityTestData: ConnectivityTestData) extends TimerTask {

  override def run(): Unit = {
    // The interval, time limit and delay are passed through from the shared test settings, but the
    // handler's steps below read only the query.
    connectivityTestTimeLimitHandler(query, connectivityTestData.interval, connectivityTestData.timeLimit, connectivityTestData.delay)
  }

  private def updateConnectivityTestResults(query: Query) = {
    Log.debug("Updating the database with the latest connectivity test results")
    // Only the query id is set here, so the row records that the test finished, not what each node
    // answered.
    val connectivityTest = ConnectivityTestResult(queryId = query.id.underlying)
    HubDb.db.insertConnectivityTestResultIO(connectivityTest)
  }

  def connectivityTestTimeLimitHandler(query: Query, interval: FiniteDuration, timeLimit: FiniteDuration, delay: FiniteDuration): Unit = {
    Log.debug(s"Connectivity test time limit reached... performing update")

    val resultIO = for {
      _ <- updateConnectivityTestResults(query)
      _ <- checkAndReportErrorsIO(query)
    } yield ()

    // This blocks the timer thread until the insert and every email effect finish; a failure in
    // either is rethrown from `run`.
    resultIO.unsafeRunSync()
  }

  private def sendEmailsIO(queryResults: Iterable[Result]): IO[Unit] = {
    val emailIOs: Iterable[IO[Unit]] = for {
      result <- queryResults
    } yield result match  {
      // A `CrcResult` counts as a success, so no email is sent for it.
      case _: CrcResult => IO{Log.debug(s"Successfully ran connectivity test on node ${result.adapterNodeName}")}
      case _ =>
        for {
          // A failed network lookup becomes `None`, so the email still goes to the node admin,
          // just without a CC.
          network <- HubDb.db.selectTheNetworkIO.attempt.map(_.toOption)
          maybeNode <- HubDb.db.selectNodeIO(result.adapterNodeId)
        } yield
        // If the node is not found, nothing is sent and nothing is logged.
        maybeNode.fold(()){ node =>
          if (node.adminEmail.nonEmpty) {
            Log.debug(s"Sending email for connectivity test for node ${node.name} to ${node.adminEmail}")
            val toList = List(node.adminEmail)
            val ccList = network.fold(Nil: List[String]) {n => List(n.adminEmail)}

            NetworkHealthEmailer(ConfigSource.config).sendConnectivityIssueEmail(query, result, toList, ccList)
          } else {
            Log.error(s"Could not find email for connectivity test for ${node.name}")
          }
        }
    }
    // The effects run one after another in result order; the first one that fails stops the rest.
    emailIOs.toList.sequence_
  }

  def checkAndReportErrorsIO(query: Query): IO[Unit] = {
    Log.debug(s"Checking for and reporting any errors with running the connectivity test query with id ${query.id}")

    for {
      queryResults <- HubDb.db.selectMostRecentResultsForQueryIO(query.id.underlying)
      result <- sendEmailsIO(queryResults)
    } yield result
  }
}
