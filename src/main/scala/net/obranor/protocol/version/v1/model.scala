package net.obranor.protocol.version.v1

import java.time.Instant

import scala.xml.NodeSeq

case class Researcher(id: Long)

case class Topic(id: Long)

case class Node(id: Long, name: String, adminEmail: String, adapterUrl: String)

case class Network(name: String, adminEmail: String)

case class RunQueryAtHub(query: Query, researcher: Researcher, topic: Topic)

/**
 * The connectivity test's config block; each duration is a string such as "1 hour".
 */
case class ConnectivityTest(queryId: String, interval: String, timeLimit: String, delay: String)

case class VersionInfo(changeDate: Instant)

/**
 * A node's answer to a query.
 */
sealed trait Result {
  def adapterNodeId: Long
  def adapterNodeName: String
  def versionInfo: VersionInfo
}

/**
 * The node answered with a count: the only success.
 */
case class CrcResult(adapterNodeId: Long, adapterNodeName: String, versionInfo: VersionInfo, count: Long) extends Result

case class ErrorResult(adapterNodeId: Long, adapterNodeName: String, versionInfo: VersionInfo, problemDigest: ProblemDigest) extends Result

case class ProblemDigest(codec: String, stampText: String, summary: String, description: String, detailsXml: NodeSeq)
