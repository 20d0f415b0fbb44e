/*
 * Checks the whole connectivity test against a local adapter and a local SMTP server, and checks
 * when connectivity-test config yields no data.
 */
package net.obranor.networkhealth

import java.net.InetSocketAddress

import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import com.sun.net.httpserver.HttpServer
import javax.mail.Message.RecipientType
import net.obranor.hub.data.store.HubDb
import net.obranor.protocol.ProtocolTest
import net.obranor.protocol.version.v1.{ConnectivityTest, CrcResult}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class NetworkHealthSchedulerTest {

  @Test def connectivityTestEmailsTheAdminOfTheNodeWithoutACount(): Unit = {
    val greenMail = new GreenMail(ServerSetupTest.SMTP)
    greenMail.start()
    // Port 0 lets the system pick a free port; the adapter URL below is built from the port it
    // got.
    val adapter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    adapter.createContext("/", exchange => {
      // Answers every request with a count of 3, which the hub stores as a count result for that
      // site.
      val answer = """{"count": 3}""".getBytes
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    adapter.start()
    try {
      HubDb.db.execute("INSERT INTO queries VALUES (1, 'template', ?, '<output/>', 1, 2, 3, 'project')", ProtocolTest.definition)
      HubDb.db.execute("INSERT INTO researchers VALUES (2)")
      HubDb.db.execute("INSERT INTO topics VALUES (3)")
      HubDb.db.execute("INSERT INTO nodes VALUES (1, 'Site A', 'a@site.test', ?)", s"http://127.0.0.1:${adapter.getAddress.getPort}/")
      // Port 1 has no listener, so sends to Site B fail and Site B should end up with an error
      // result.
      HubDb.db.execute("INSERT INTO nodes VALUES (2, 'Site B', 'b@site.test', 'http://127.0.0.1:1/')")
      HubDb.db.execute("INSERT INTO network VALUES ('Research Network', 'admin@network.test')")

      NetworkHealthScheduler.restart().unsafeRunSync()
      // Waits up to ten seconds for at least one message to arrive.
      assertTrue(greenMail.waitForIncomingEmail(10000, 1))
      NetworkHealthScheduler.stop().unsafeRunSync()
      // Gives sends still in progress time to finish storing their results before they are read.
      Thread.sleep(1000)

      val testResult = HubDb.db.selectRecentConnectivityTestResultIO().unsafeRunSync()
      val results = HubDb.db.selectMostRecentResultsForQueryIO(testResult.queryId).unsafeRunSync()
      // Only the reachable Site A should have a count result.
      assertEquals(List("Site A"), results.collect { case crc: CrcResult => crc.adapterNodeName })
      // Distinct message IDs must come to one, so the unreachable site is reported in a single
      // email.
      assertEquals(1, greenMail.getReceivedMessages.map(_.getMessageID).distinct.length)
      val message = greenMail.getReceivedMessages.head
      // The email goes to Site B's admin, with the network admin in copy.
      assertEquals("b@site.test", message.getRecipients(RecipientType.TO).mkString)
      assertEquals("admin@network.test", message.getRecipients(RecipientType.CC).mkString)
    } finally {
      adapter.stop(0)
      greenMail.stop()
    }
  }

  @Test def connectivityTestDataRules(): Unit = {
    // No data is expected for an interval of Inf.
    assertEquals(None, ConnectivityTestData.fromConnectivityTest(ConnectivityTest("1", "Inf", "1 second", "1 second")))
    // No data is expected for query id 99 either, even with a valid interval.
    assertEquals(None, ConnectivityTestData.fromConnectivityTest(ConnectivityTest("99", "1 hour", "1 second", "1 second")))
  }
}
