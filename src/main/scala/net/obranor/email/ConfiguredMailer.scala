package net.obranor.email

import com.typesafe.config.Config
import courier.Mailer

object ConfiguredMailer {
  /**
   * A mailer for the SMTP server at the config's host and port.
   */
  def createMailerFromConfig(config: Config): Mailer = Mailer(config.getString("host"), config.getInt("port"))()
}
