package net.obranor.hub

import java.io.{PrintWriter, StringWriter}
import java.net.URI
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Instant

import cats.effect.IO
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import net.obranor.hub.data.store.HubDb
import net.obranor.log.Log
import net.obranor.protocol.version.v1._

/**
 * Sends queries to the adapters of the network's sites.
 */
object HubDispatcher {
  private val client = HttpClient.newHttpClient()

  private case class AdapterCount(count: Long)

  /**
   * POSTs the query as JSON to every node's adapter and returns once the sends are started. Each
   * answer is stored as that node's result as it arrives; a site that cannot be reached is tried
   * again up to retries times before its failure is stored.
   */
  def sendQueryToAdaptersIO(runQueryAtHub: RunQueryAtHub, retries: Int): IO[Unit] =
    HubDb.db.selectNodesIO().map { nodes =>
      val body = runQueryAtHub.asJson.noSpaces
      nodes.foreach { node =>
        val request = HttpRequest.newBuilder(URI.create(node.adapterUrl)).header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        send(runQueryAtHub.query, node, request, retries)
      }
    }

  private def send(query: Query, node: Node, request: HttpRequest, retries: Int): Unit =
    client.sendAsync(request, BodyHandlers.ofString()).handle[Unit] { (response: HttpResponse[String], failure: Throwable) =>
      if (failure != null && retries > 0) send(query, node, request, retries - 1)
      else store(query, node, Option(response), Option(failure))
    }

  private def store(query: Query, node: Node, response: Option[HttpResponse[String]], failure: Option[Throwable]): Unit = {
    val versionInfo = VersionInfo(Instant.now())
    val count = response.filter(_.statusCode == 200).flatMap(r => decode[AdapterCount](r.body).toOption)
    val result = count.fold[Result](errorResult(node, versionInfo, response, failure))(c => CrcResult(node.id, node.name, versionInfo, c.count))
    HubDb.db.insertResultIO(query.id.underlying, result).handleErrorWith(x =>
      IO(Log.error(s"Could not store the result of query ${query.id.underlying} from ${node.name}", x))).unsafeRunSync()
  }

  private def errorResult(node: Node, versionInfo: VersionInfo, response: Option[HttpResponse[String]], failure: Option[Throwable]): ErrorResult = {
    val (codec, summary, description) = response match {
      case Some(r) => ("SiteError", s"The site ${node.name} answered with an error", s"HTTP ${r.statusCode}: ${r.body}")
      case None => ("SiteUnreachable", s"Could not reach the site ${node.name}", failure.fold("")(_.toString))
    }
    val trace = new StringWriter()
    failure.getOrElse(new Exception(description)).printStackTrace(new PrintWriter(trace))
    ErrorResult(node.id, node.name, versionInfo,
      ProblemDigest(codec, versionInfo.changeDate.toString, summary, description, <details>{trace.toString}</details>))
  }
}
