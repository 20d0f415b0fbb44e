/*
 * Builds and sends a plain-text email reporting a connectivity test query whose result needs
 * attention. The companion's apply reads the sender, mailer and template fields from the global
 * ConfigSource. sendConnectivityIssueEmail turns the query and result into ErrorData and stamps
 * the current UTC time. It renders the connectivityissue text template and sends the message
 * through the configured mailer, waiting for the send to finish.
 */
package net.obranor.networkhealth.template

import cats.effect.IO
import com.typesafe.config.Config

import java.text.SimpleDateFormat
import java.util.{Date, SimpleTimeZone}
import javax.mail.internet.InternetAddress
import net.obranor.config.ConfigSource
import net.obranor.email.ConfiguredMailer
import net.obranor.http4s.catsio.ExecutionContexts
import net.obranor.log.Log
import net.obranor.protocol.query.QueryDefinition
import net.obranor.protocol.version.v1.{ErrorResult, Query, Result}
import courier._

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object NetworkHealthEmailer {
  def apply(config: Config): NetworkHealthEmailer = {
    import net.obranor.config.ConfigExtensions

    // Settings are read from the global ConfigSource
    val sourceConfig = ConfigSource.config
    val emailConfig = sourceConfig.getConfig("shrine.hub.networkHealth.email")

    // The sender is parsed as an InternetAddress, and the mailer is built from the separate
    // shrine.email section.
    val ed = EmailData(from = emailConfig.get("from", new InternetAddress(_)), mailer = ConfiguredMailer.createMailerFromConfig(sourceConfig.getConfig("shrine.email")))
    val td = NetworkHealthTemplateData(networkName = emailConfig.getString("networkName"),networkSignature = emailConfig.getString("networkSignature"),
      grantDescription = emailConfig.getString("grantDescription"), helpContactName = emailConfig.getString("helpContactName"),
      helpContactEmail = emailConfig.getString("helpContactEmail"))

    NetworkHealthEmailer(ed, td)
  }
}

case class NetworkHealthEmailer(emailData: EmailData, templateData: NetworkHealthTemplateData) {
  def sendConnectivityIssueEmail(query:Query, result:Result, toList:List[String], ccList:List[String] = Nil): Unit = {
    Log.info("Preparing to send connectivity issue email")
    val errorDataList = createErrorDataList(query, result)
    val utcDate = getUTCFormattedDate(System.currentTimeMillis())
    val nodeName = result.adapterNodeName
    val subject: String = s"Action Required: $nodeName Connectivity Test Issue - $utcDate"

    // The to and cc addresses are parsed outside the Try below, so a malformed address throws to
    // the caller instead of being logged.
    val to = toList.map(new InternetAddress(_))

    val cc = ccList.map(new InternetAddress(_))

    // stripPrefix removes at most one leading newline from the rendered text.
    val renderedTemplate = net.obranor.networkhealth.template.txt.connectivityissue(utcDate, nodeName, templateData,  errorDataList).toString.stripPrefix("\n")

    val emailBody = Text(renderedTemplate)

    val envelope: Envelope = Envelope.from(emailData.from)
      .to(to: _*)
      .cc(cc: _*)
      .subject(subject)
      .content(emailBody)

    Log.debug(s"About to send $envelope .")

    // Send failures that are not fatal are only logged, so the caller always gets Unit and cannot
    // tell whether the email went out.
    Try {
      import ExecutionContexts.longActionExecutionContext

      // unsafeRunSync blocks the calling thread until the mailer's Future completes, with the
      // imported execution context in implicit scope for that call.
      IO.fromFuture(IO(emailData.mailer.apply(envelope))).unsafeRunSync()

      Log.info(s"Sent and logged $envelope .")
    }.recover {
      case NonFatal(x) => Log.error(s"Error sending connectivity test email: $x")
    }
  }

  def createErrorDataList(query:Query, result:Result): List[ErrorData] = {

    // The query term is the text of the last XML node of the query expression
    val queryTerm = QueryDefinition.fromI2b2(query.queryDefinitionXml) match {
      // When the parsed definition has no expression, fold returns the empty string.
      case Success(qt) => qt.expr.map( e => e.toXml.lastOption).fold("")( eOption => eOption.get.text)
      case Failure(_) => ""
    }

    // Only an ErrorResult supplies summary, description, codec and details. Any other result gets
    // its timestamp from versionInfo.changeDate and leaves those fields at their empty defaults.
    val data: ErrorData = result match {
      case eResult: ErrorResult =>
        val timestamp = eResult.problemDigest.stampText
        ErrorData(queryTerm, query.id.underlying.toString, query.queryName, timestamp, eResult.problemDigest.summary, eResult.problemDigest.description, eResult.problemDigest.codec, eResult.problemDigest.detailsXml.toString())
      case _ =>
        val timestamp = result.versionInfo.changeDate.toString
        ErrorData(queryTerm, query.id.underlying.toString, query.queryName, timestamp)
    }

    List(data)
  }

  /**
   * For timestamp 0 this gives "Jan 01, 1970 00:00:00" plus the zone name. The month abbreviation
   * follows the JVM default locale.
   */
  def getUTCFormattedDate(timestamp:Long): String = {
     val date = new Date(timestamp)
     val format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z")
     format.setTimeZone(new SimpleTimeZone(0, "UTC"))
     format.format(date)
   }
}
case class EmailData(
 from: InternetAddress,
 mailer: Mailer
)
case class NetworkHealthTemplateData(
  networkName: String,
  networkSignature: String,
  grantDescription: String,
  helpContactName: String,
  helpContactEmail: String
)
case class ErrorData(
    queryTerm: String,
    networkId: String,
    name: String,
    timestamp: String,
    summary: String = "",
    description: String = "",
    codec: String = "",
    details: String = ""
)
