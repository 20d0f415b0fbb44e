package net.obranor.protocol.query

import scala.util.Try
import scala.xml.{NodeSeq, XML}

/**
 * The terms of a query: the item keys of its panels, in order.
 */
case class Expression(terms: Seq[String]) {
  def toXml: NodeSeq = terms.map(term => <term>{term}</term>)
}

case class QueryDefinition(name: String, expr: Option[Expression])

object QueryDefinition {
  /**
   * Reads an i2b2 query_definition. A definition with no item has no expression.
   */
  def fromI2b2(xml: String): Try[QueryDefinition] = Try {
    val definition = XML.loadString(xml)
    val terms = (definition \ "panel" \ "item" \ "item_key").map(_.text.trim)
    QueryDefinition((definition \ "query_name").text, Some(Expression(terms)).filter(_.terms.nonEmpty))
  }
}
