/*
 * Runs an IO on a background fiber after a delay, then either once or again and again with a pause
 * between runs. The single AtomicReference holds the current fiber, so restart can cancel it
 * before starting a new one. Errors are logged so they cannot end the loop.
 */
package net.obranor.http4s.catsio

import java.util.concurrent.atomic.AtomicReference

import cats.effect.{ContextShift, Fiber, IO, Timer}
import net.obranor.log.Log

import scala.concurrent.duration.FiniteDuration

/**
 * Runs io in the background, delay after restart, then once or every interval. A failing run is
 * logged and does not end the schedule.
 */
class IOScheduler(delay: FiniteDuration, interval: Option[FiniteDuration], io: IO[Unit], name: String)(implicit timer: Timer[IO]) {
  /**
   * start needs a ContextShift; the fiber runs on the blocking-work pool.
   */
  private implicit val contextShift: ContextShift[IO] = IO.contextShift(ExecutionContexts.longActionExecutionContext)
  private val running = new AtomicReference[Option[Fiber[IO, Unit]]](None)

  private val runOnce: IO[Unit] = io.handleErrorWith(x => IO(Log.error(s"$name: the scheduled run failed", x)))

  private def runEvery(interval: FiniteDuration): IO[Unit] =
    // The interval is slept after each run finishes, so the period is the run's duration plus the
    // interval.
    runOnce.flatMap(_ => timer.sleep(interval)).flatMap(_ => runEvery(interval))

  private val schedule: IO[Unit] = timer.sleep(delay).flatMap(_ => interval.fold(runOnce)(runEvery))

  /**
   * Stopping first means a second restart cancels the earlier schedule instead of leaving two
   * running.
   */
  def restart(): IO[Unit] = stop().flatMap(_ => schedule.start).flatMap(fiber => IO(running.set(Some(fiber))))

  /**
   * getAndSet(None) hands the fiber to one caller only, so it is cancelled once; with nothing
   * running this is a no-op.
   */
  def stop(): IO[Unit] = IO(running.getAndSet(None)).flatMap(_.fold(IO.unit)(_.cancel))
}

object IOScheduler {
  def scheduleIndefinitely(delay: FiniteDuration, interval: FiniteDuration, io: IO[Unit], name: String)(implicit timer: Timer[IO]): IOScheduler =
    new IOScheduler(delay, Some(interval), io, name)

  def scheduleOnce(delay: FiniteDuration, io: IO[Unit], name: String)(implicit timer: Timer[IO]): IOScheduler =
    new IOScheduler(delay, None, io, name)
}
