/*
 * Checks that the scheduler keeps running after failed runs, that stop ends it, and that a
 * one-time schedule runs exactly once.
 */
package net.obranor.http4s.catsio

import java.util.concurrent.atomic.AtomicInteger

import cats.effect.{IO, Timer}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

class IOSchedulerTest {
  implicit val timer: Timer[IO] = IO.timer(ExecutionContext.global)

  @Test def failingRunsDoNotEndTheScheduleAndStopDoes(): Unit = {
    val runs = new AtomicInteger()
    // With a 10 ms delay and a 20 ms interval, 300 ms leaves room for about ten runs, so at least
    // three is a loose bound.
    val scheduler = IOScheduler.scheduleIndefinitely(10.millis, 20.millis,
      IO(runs.incrementAndGet()).flatMap(_ => IO.raiseError(new Exception("fails every run"))), "test")
    scheduler.restart().unsafeRunSync()
    Thread.sleep(300)
    scheduler.stop().unsafeRunSync()
    val afterStop = runs.get
    assert(afterStop >= 3, s"only $afterStop runs")
    // Any run still happening after stop would raise the count during this 200 ms wait.
    Thread.sleep(200)
    assertEquals(afterStop, runs.get)
  }

  @Test def scheduleOnceRunsOnce(): Unit = {
    val runs = new AtomicInteger()
    IOScheduler.scheduleOnce(10.millis, IO(runs.incrementAndGet()).map(_ => ()), "test").restart().unsafeRunSync()
    Thread.sleep(300)
    assertEquals(1, runs.get)
  }
}
