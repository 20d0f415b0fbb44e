package net.obranor.networkhealth.template

import java.time.Instant

import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import javax.mail.Message.RecipientType
import net.obranor.config.ConfigSource
import net.obranor.protocol.ProtocolTest
import net.obranor.protocol.version.QueryId
import net.obranor.protocol.version.v1._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{After, Before, Test}

class NetworkHealthEmailerTest {
  val greenMail = new GreenMail(ServerSetupTest.SMTP)
  val query = Query(new QueryId(7), "ConnectivityTest_1", ProtocolTest.definition, "<output/>", 1, 2, 3, "project")
  val term = """\\i2b2\Demographics\Gender\Female\"""

  @Before def start(): Unit = greenMail.start()

  @After def stop(): Unit = greenMail.stop()

  @Test def sendsTheConnectivityIssueEmail(): Unit = {
    val result = ErrorResult(5, "Site B", VersionInfo(Instant.now), ProblemDigest("SiteUnreachable", "stamp",
      "Could not reach Site B", "Connection refused", <details>java.net.ConnectException</details>))
    NetworkHealthEmailer(ConfigSource.config).sendConnectivityIssueEmail(query, result, List("b@site.test"), List("admin@network.test"))

    val message = greenMail.getReceivedMessages.head
    assertTrue(message.getSubject, message.getSubject.matches(
      """Action Required: Site B Connectivity Test Issue - \w{3} \d{2}, \d{4} \d{2}:\d{2}:\d{2} UTC"""))
    assertEquals("b@site.test", message.getRecipients(RecipientType.TO).mkString)
    assertEquals("admin@network.test", message.getRecipients(RecipientType.CC).mkString)
    val body = message.getContent.toString
    List(s"Query: $term", "Codec: SiteUnreachable", "Summary: Could not reach Site B", "<details>java.net.ConnectException</details>")
      .foreach(text => assertTrue(text, body.contains(text)))
  }

  @Test def resultsWithoutProblemDigestUseTheChangeDate(): Unit = {
    val changeDate = Instant.now
    val errorData = NetworkHealthEmailer(ConfigSource.config).createErrorDataList(query, CrcResult(5, "Site B", VersionInfo(changeDate), 3))
    assertEquals(List(ErrorData(term, "7", "ConnectivityTest_1", changeDate.toString)), errorData)
  }
}
