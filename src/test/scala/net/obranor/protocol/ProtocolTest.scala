/*
 * Checks that i2b2 query definitions are read into their item keys, and that created queries get
 * fresh ids and a signature the test keystore's certificate verifies. The shared definition is
 * also used by the scheduler and email tests.
 */
package net.obranor.protocol

import java.io.FileInputStream
import java.security.{KeyStore, Signature}
import java.util.Base64

import net.obranor.crypto.BouncyKeyStoreCollection
import net.obranor.protocol.query.QueryDefinition
import net.obranor.protocol.version.v1.Query
import org.junit.Assert.{assertEquals, assertNotEquals, assertTrue}
import org.junit.Test

object ProtocolTest {
  /**
   * Two panels, one item each, so the expression has two terms and the last one is the Female key.
   */
  val definition: String =
    """<query_definition><query_name>Female@10:00</query_name>
      |<panel><panel_number>1</panel_number><item><item_key>\\i2b2\Demographics\</item_key></item></panel>
      |<panel><panel_number>2</panel_number><item><item_key>\\i2b2\Demographics\Gender\Female\</item_key></item></panel>
      |</query_definition>""".stripMargin
}

class ProtocolTest {
  @Test def queryTermsFromI2b2(): Unit = {
    val expr = QueryDefinition.fromI2b2(ProtocolTest.definition).get.expr.get
    assertEquals("""\\i2b2\Demographics\Gender\Female\""", expr.toXml.last.text)
    // A panel with no item gives no expression, and XML that does not parse gives a Failure.
    assertEquals(None, QueryDefinition.fromI2b2("<query_definition><panel/></query_definition>").get.expr)
    assertTrue(QueryDefinition.fromI2b2("<query_definition><panel>").isFailure)
  }

  @Test def createdQueryIsNewAndSignedByTheHub(): Unit = {
    val query = Query.create(queryDefinitionXml = ProtocolTest.definition, outputTypesXml = "<output/>", queryName = "q",
      nodeOfOriginId = 1, researcherId = 2, topicId = 3, projectName = "p", certCollection = BouncyKeyStoreCollection.fromConfig)
    // Ids are random, so two creates with equal inputs should differ.
    assertNotEquals(query.id, Query.create(ProtocolTest.definition, "<output/>", "q", 1, 2, 3, "p", BouncyKeyStoreCollection.fromConfig).id)

    val keyStore = KeyStore.getInstance("PKCS12")
    // The signature is checked with the certificate from the test keystore, independently of the
    // keystore class that made it.
    keyStore.load(new FileInputStream("src/test/resources/hub.p12"), "changeit".toCharArray)
    val verifier = Signature.getInstance("SHA256withRSA")
    verifier.initVerify(keyStore.getCertificate("hub"))
    // Verifies over the same signedContent bytes, so changing their field order or separator would
    // break the check.
    verifier.update(query.signedContent)
    assertTrue(verifier.verify(Base64.getDecoder.decode(query.signature)))
  }
}
