/*
 * Sends the program's debug, info and error messages to one slf4j logger named net.obranor.
 */
package net.obranor.log

import org.slf4j.LoggerFactory

/**
 * The program's log, written through slf4j.
 */
object Log {
  private val logger = LoggerFactory.getLogger("net.obranor")

  def debug(message: String): Unit = logger.debug(message)

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)

  def error(message: String, throwable: Throwable): Unit = logger.error(message, throwable)
}
