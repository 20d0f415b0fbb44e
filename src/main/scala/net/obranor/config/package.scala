/*
 * Adds helpers to Typesafe Config that read optional sections or values and turn strings into
 * typed values.
 */
package net.obranor

import com.typesafe.config.{Config, ConfigFactory}

package object config {

  implicit class ConfigExtensions(val config: Config) extends AnyVal {

    def getConfigOrEmpty(path: String): Config =
      if (config.hasPath(path)) config.getConfig(path) else ConfigFactory.empty()

    def get[T](path: String, parse: String => T): T = parse(config.getString(path))

    /**
     * read gets the config and then the path, and is called only when the path exists.
     */
    def getOption[T](path: String, read: Config => String => T): Option[T] =
      if (config.hasPath(path)) Some(read(config)(path)) else None
  }
}
