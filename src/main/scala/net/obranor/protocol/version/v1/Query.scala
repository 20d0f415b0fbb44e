/*
 * Defines a query and builds new ones with a random id and the hub's signature.
 */
package net.obranor.protocol.version.v1

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.ThreadLocalRandom

import net.obranor.crypto.BouncyKeyStoreCollection
import net.obranor.protocol.version.QueryId

/**
 * signature is the hub's signature of signedContent, in Base64; a stored template has none.
 */
case class Query(id: QueryId, queryName: String, queryDefinitionXml: String, outputTypesXml: String, nodeOfOriginId: Long,
                 researcherId: Long, topicId: Long, projectName: String, signature: String = "") {
  /**
   * The signature field is not part of the signed bytes, so copying a signature into a query
   * leaves them unchanged.
   */
  def signedContent: Array[Byte] =
    List(id.underlying, queryName, queryDefinitionXml, outputTypesXml, nodeOfOriginId, researcherId, topicId, projectName)
      .mkString("\n").getBytes(UTF_8)
}

object Query {
  def create(queryDefinitionXml: String, outputTypesXml: String, queryName: String, nodeOfOriginId: Long, researcherId: Long,
             topicId: Long, projectName: String, certCollection: BouncyKeyStoreCollection): Query = {
    // nextLong(1, Long.MaxValue) gives an id from 1 to Long.MaxValue - 1, so it is never zero or
    // negative.
    val query = Query(new QueryId(ThreadLocalRandom.current().nextLong(1, Long.MaxValue)), queryName, queryDefinitionXml,
      outputTypesXml, nodeOfOriginId, researcherId, topicId, projectName)
    // The content is signed before the copy, and the Base64 text of that signature is stored.
    query.copy(signature = Base64.getEncoder.encodeToString(certCollection.sign(query.signedContent)))
  }
}
