/*
 * Stores and reads the hub's nodes, queries, network and results over JDBC, turning rows into
 * protocol case classes. HubDb.db builds the one shared instance from config on first use, and
 * building it runs the schema script before any other call. Each call opens and closes its own
 * connection, and each public read or write is wrapped in IO, so nothing touches the database
 * until the IO runs. An error result is written with a null count, and that null is how it is told
 * apart when read back.
 */
package net.obranor.hub.data.store

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet}
import java.time.Instant

import cats.effect.IO
import net.obranor.config.ConfigSource
import net.obranor.protocol.version.QueryId
import net.obranor.protocol.version.v1._

import scala.collection.immutable.Iterable
import scala.xml.XML

/**
 * changeDate is when the row was made, in milliseconds since the epoch.
 */
case class ConnectivityTestResult(queryId: Long, changeDate: Long = System.currentTimeMillis())

/**
 * The hub's database over JDBC. Each call opens its own connection; the schema is applied when the
 * database is opened.
 */
class HubDb(url: String, user: String, password: String) {
  // Runs in the constructor, so the schema exists before any select or insert on this instance.
  execute("RUNSCRIPT FROM 'classpath:/net/obranor/hub/data/store/hub.sql'")

  /**
   * The connection is closed even when use throws, so callers must finish with results inside use.
   */
  private def withConnection[T](use: Connection => T): T = {
    val connection = DriverManager.getConnection(url, user, password)
    try use(connection) finally connection.close()
  }

  private def prepare(connection: Connection, sql: String, parameters: Seq[Any]): PreparedStatement = {
    val statement = connection.prepareStatement(sql)
    // JDBC parameters are 1-based: the first element of parameters binds to index 1.
    parameters.zipWithIndex.foreach { case (p, i) => statement.setObject(i + 1, p) }
    statement
  }

  /**
   * Package-wide so that the tests seed the database through it.
   */
  private[obranor] def execute(sql: String, parameters: Any*): Unit =
    withConnection(prepare(_, sql, parameters).execute())

  private def select[T](sql: String, parameters: Any*)(read: ResultSet => T): List[T] = withConnection { connection =>
    val rows = prepare(connection, sql, parameters).executeQuery()
    // next() is called before each read, and toList reads all rows before withConnection closes
    // the connection; an empty result gives an empty list.
    Iterator.continually(rows).takeWhile(_.next()).map(read).toList
  }

  private def readNode(row: ResultSet) =
    Node(row.getLong("id"), row.getString("name"), row.getString("admin_email"), row.getString("adapter_url"))

  def selectQueryIO(id: Long): IO[Option[Query]] = IO {
    select("SELECT * FROM queries WHERE id = ?", id) { row =>
      Query(new QueryId(row.getLong("id")), row.getString("query_name"), row.getString("query_definition_xml"),
        row.getString("output_types_xml"), row.getLong("node_of_origin_id"), row.getLong("researcher_id"),
        row.getLong("topic_id"), row.getString("project_name"))
    }.headOption
  }

  def selectResearcherByIdIO(id: Long): IO[Option[Researcher]] =
    IO(select("SELECT id FROM researchers WHERE id = ?", id)(row => Researcher(row.getLong("id"))).headOption)

  def selectTopicByIdIO(id: Long): IO[Option[Topic]] =
    IO(select("SELECT id FROM topics WHERE id = ?", id)(row => Topic(row.getLong("id"))).headOption)

  def selectNodeIO(id: Long): IO[Option[Node]] = IO(select("SELECT * FROM nodes WHERE id = ?", id)(readNode).headOption)

  def selectNodesIO(): IO[List[Node]] = IO(select("SELECT * FROM nodes ORDER BY id")(readNode))

  /**
   * Fails when there is no network.
   */
  def selectTheNetworkIO(): IO[Network] =
    // head throws on an empty table, which fails the IO.
    IO(select("SELECT * FROM network")(row => Network(row.getString("name"), row.getString("admin_email"))).head)

  def insertConnectivityTestResultIO(connectivityTestResult: ConnectivityTestResult): IO[Unit] = IO {
    execute("INSERT INTO connectivity_test_results (query_id, change_date) VALUES (?, ?)",
      connectivityTestResult.queryId, connectivityTestResult.changeDate)
  }

  /**
   * Fails when there is none.
   */
  def selectRecentConnectivityTestResultIO(): IO[ConnectivityTestResult] = IO {
    // Newest means highest id, that is, last inserted, not latest change_date.
    select("SELECT * FROM connectivity_test_results ORDER BY id DESC LIMIT 1") { row =>
      ConnectivityTestResult(row.getLong("query_id"), row.getLong("change_date"))
    }.head
  }

  def insertResultIO(queryId: Long, result: Result): IO[Unit] = IO {
    val sql = "INSERT INTO results (query_id, node_id, change_date, result_count, codec, stamp_text, summary, description, details_xml) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    // Stored as epoch milliseconds, so nanoseconds are dropped when read back.
    val changeDate = result.versionInfo.changeDate.toEpochMilli
    result match {
      // A count leaves every digest column null; an error leaves result_count null.
      case CrcResult(nodeId, _, _, count) => execute(sql, queryId, nodeId, changeDate, count, null, null, null, null, null)
      case ErrorResult(nodeId, _, _, d) =>
        execute(sql, queryId, nodeId, changeDate, null, d.codec, d.stampText, d.summary, d.description, d.detailsXml.toString)
    }
  }

  /**
   * The newest result of each node for the query.
   */
  def selectMostRecentResultsForQueryIO(queryId: Long): IO[Iterable[Result]] = IO {
    // The subquery keeps the highest result id per node for this query. For example, node 1 with a
    // count at id 1 and an error at id 2 yields only the error, and rows come out ordered by id.
    select("SELECT r.*, n.name FROM results r JOIN nodes n ON n.id = r.node_id WHERE r.id IN " +
      "(SELECT MAX(id) FROM results WHERE query_id = ? GROUP BY node_id) ORDER BY r.id", queryId) { row =>
      val versionInfo = VersionInfo(Instant.ofEpochMilli(row.getLong("change_date")))
      val count = row.getLong("result_count")
      // getLong returns 0 for NULL, so wasNull must be checked right after reading result_count,
      // before any other column is read.
      if (row.wasNull) ErrorResult(row.getLong("node_id"), row.getString("name"), versionInfo, ProblemDigest(row.getString("codec"),
        row.getString("stamp_text"), row.getString("summary"), row.getString("description"), XML.loadString(row.getString("details_xml"))))
      else CrcResult(row.getLong("node_id"), row.getString("name"), versionInfo, count)
    }
  }
}

object HubDb {
  /**
   * Lazy, so the config is read and the schema applied only when the database is first used.
   */
  lazy val db: HubDb = {
    val config = ConfigSource.config.getConfig("shrine.hub.database")
    new HubDb(config.getString("url"), config.getString("user"), config.getString("password"))
  }
}
