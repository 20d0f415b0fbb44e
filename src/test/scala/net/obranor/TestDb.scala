package net.obranor

import java.sql.DriverManager

import net.obranor.config.ConfigSource
import net.obranor.hub.data.store.HubDb

/**
 * Seeds the tests' in-memory hub database, whose tables HubDb makes when it opens it.
 */
object TestDb {
  def execute(sql: String, parameters: Any*): Unit = {
    HubDb.db
    val connection = DriverManager.getConnection(ConfigSource.config.getString("shrine.hub.database.url"), "sa", "")
    try {
      val statement = connection.prepareStatement(sql)
      parameters.zipWithIndex.foreach { case (p, i) => statement.setObject(i + 1, p) }
      statement.execute()
    } finally connection.close()
  }
}
