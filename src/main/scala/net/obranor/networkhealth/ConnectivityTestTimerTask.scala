/*
 * Starts a new run of a stored connectivity test query across the hub's adapters and arranges a
 * later check of its results. `run` calls `runConnectivityTest`, which loads the stored query, the
 * configured researcher and the query's topic, then passes them to `runQuery`. `runQuery` builds a
 * fresh query from the stored one, sends it to the adapters, and then calls
 * `scheduleTimeLimitTest`. That method queues a `ConnectivityTestTimeLimitTask` for the new query
 * on the shared executor.
 */
package net.obranor.networkhealth

import java.util.TimerTask
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import cats.effect.IO
import net.obranor.crypto.BouncyKeyStoreCollection
import net.obranor.hub.HubDispatcher
import net.obranor.hub.data.store.HubDb
import net.obranor.log.Log
import net.obranor.protocol.version.v1.{Query, Researcher, RunQueryAtHub, Topic}
import net.obranor.protocol.version.QueryId
import scala.concurrent.duration.FiniteDuration

/**
  * Reruns the stored connectivity test query across the network and schedules the time limit check.
  */
class ConnectivityTestTimerTask(connectivityTestData: ConnectivityTestData,
                                scheduledExecutorService: ScheduledExecutorService,
                                certCollection: BouncyKeyStoreCollection) extends TimerTask {

  def runQuery(queryId: QueryId, maybeQuery: Option[Query], researcher: Researcher, topic: Topic): IO[Unit] = {
    maybeQuery.fold(IO{Log.error(s"Error running connectivity test: Could not find query with id ${queryId.underlying}")}){ q =>
      val timestamp = System.currentTimeMillis()
      // The millisecond timestamp gives each run its own name, for example
      // `ConnectivityTest_1700000000000`.
      val queryName = s"ConnectivityTest_$timestamp"

      // The query definition, origin node, topic and project are copied from the stored query. The
      // researcher comes from the test settings, and the new query is created with
      // `certCollection`, so each run gets its own query id.
      val query = Query.create(
        queryDefinitionXml = q.queryDefinitionXml,
        outputTypesXml = q.outputTypesXml,
        queryName = queryName,
        nodeOfOriginId = q.nodeOfOriginId,
        researcherId = researcher.id,
        topicId = q.topicId,
        projectName = q.projectName,
        certCollection = certCollection)
      Log.debug(s"About to run the connectivity test with new query id ${query.id}")
      val runQueryAtHub = RunQueryAtHub(query, researcher, topic)

      HubDispatcher.sendQueryToAdaptersIO(runQueryAtHub, 0).map { _ =>
        Log.info("Finished starting the connectivity test")
        // The time limit check is scheduled only after dispatch succeeds, and it is keyed to the
        // new query, not to the stored one.
        scheduleTimeLimitTest(query, connectivityTestData.timeLimit)
      }
    }
  }

  def runConnectivityTest(): Unit = {
    Log.info("Starting the connectivity test")
    val queryId = connectivityTestData.queryId

    val resultIO = for {
      maybeQuery <- HubDb.db.selectQueryIO(queryId.underlying)
      researcher <- HubDb.db.selectResearcherByIdIO(connectivityTestData.researcherId.underlying)
      // If the stored query is missing, this throws `ConnectivityTestException` before `runQuery`
      // is reached. A missing topic fails on `.get`.
      topic <- maybeQuery.fold[IO[Topic]]{throw new ConnectivityTestException("Error retrieving query from the database")}{ q => HubDb.db.selectTopicByIdIO(q.topicId).map(_.get)}
      // `researcher.get` throws if the configured researcher id has no row.
      result <- runQuery(queryId, maybeQuery, researcher.get, topic)
    } yield result

    resultIO.unsafeRunSync()
  }

  def scheduleTimeLimitTest(query: Query, timeLimit: FiniteDuration): Unit = {
    Log.info(s"Scheduling the connectivity test time limit cleanup to run in ${timeLimit.toSeconds} seconds")
    val task = new ConnectivityTestTimeLimitTask(query, connectivityTestData)
    // This is a one-shot schedule: a 5-minute limit becomes 300000 ms here and is logged as 300
    // seconds.
    scheduledExecutorService.schedule(task, timeLimit.toMillis, TimeUnit.MILLISECONDS)
  }

  override def run(): Unit = {
    runConnectivityTest()
  }

}
