/*
 * Starts the connectivity-test schedule, then serves the health routes on the host and port from
 * shrine.hub.http, stopping the schedule when serving ends.
 */
package net.obranor.hub

import cats.effect.{ExitCode, IO, IOApp}
import net.obranor.config.ConfigSource
import net.obranor.networkhealth.{NetworkHealthScheduler, NetworkHealthService}
import org.http4s.implicits._
import org.http4s.server.blaze.BlazeServerBuilder

/**
 * Starts the connectivity test and serves the network health routes until the process ends.
 */
object HubServer extends IOApp {
  def run(args: List[String]): IO[ExitCode] = {
    val httpConfig = ConfigSource.config.getConfig("shrine.hub.http")
    NetworkHealthScheduler.restart().flatMap { _ =>
      // guarantee runs stop() whether the server ends normally, fails or is cancelled.
      BlazeServerBuilder[IO].bindHttp(httpConfig.getInt("port"), httpConfig.getString("host"))
        .withHttpApp(new NetworkHealthService().router.orNotFound)
        .serve.compile.drain.guarantee(NetworkHealthScheduler.stop()).map(_ => ExitCode.Success)
    }
  }
}
