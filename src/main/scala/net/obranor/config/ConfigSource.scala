package net.obranor.config

import com.typesafe.config.{Config, ConfigFactory}

/**
 * The program's config: reference.conf, overridden by application.conf or -Dconfig.file.
 */
object ConfigSource {
  lazy val config: Config = ConfigFactory.load()
}
