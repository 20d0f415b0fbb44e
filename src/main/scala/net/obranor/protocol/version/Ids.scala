/*
 * Wraps raw Long ids so query and researcher ids are distinct types.
 */
package net.obranor.protocol.version

case class QueryId(underlying: Long)

case class ResearcherId(underlying: Long)
