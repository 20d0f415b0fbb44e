package net.obranor.http4s.catsio

import java.util.concurrent.Executors

import scala.concurrent.ExecutionContext

object ExecutionContexts {
  /**
   * A growing thread pool for blocking work: file and stream reads, sending mail.
   */
  implicit lazy val longActionExecutionContext: ExecutionContext =
    ExecutionContext.fromExecutorService(Executors.newCachedThreadPool())
}
