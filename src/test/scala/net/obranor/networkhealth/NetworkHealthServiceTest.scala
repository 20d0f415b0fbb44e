package net.obranor.networkhealth

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.time.Instant
import java.util.jar.JarOutputStream
import java.util.zip.{ZipEntry, ZipInputStream}

import cats.effect.IO
import io.circe.generic.auto._
import io.circe.parser.decode
import net.obranor.hub.data.store.{ConnectivityTestResult, HubDb}
import net.obranor.protocol.version.v1._
import org.http4s.implicits._
import org.http4s.{Method, Request, Response, Status, Uri}
import org.junit.Assert.assertEquals
import org.junit.Test

object NetworkHealthServiceTest {
  /**
   * Query 5's newest connectivity test: Site B's newest result is an error, Site A's a count.
   */
  lazy val seeded: Unit = {
    HubDb.db.execute("INSERT INTO nodes VALUES (1, 'Site B', 'b@site.test', 'http://127.0.0.1:1/')")
    HubDb.db.execute("INSERT INTO nodes VALUES (2, 'Site A', 'a@site.test', 'http://127.0.0.1:1/')")
    val versionInfo = VersionInfo(Instant.now)
    List(CrcResult(1, "Site B", versionInfo, 3),
      ErrorResult(1, "Site B", versionInfo, ProblemDigest("SiteError", "stamp", "summary", "description", <details/>)),
      CrcResult(2, "Site A", versionInfo, 4)).foreach(HubDb.db.insertResultIO(5, _).unsafeRunSync())
    HubDb.db.insertConnectivityTestResultIO(ConnectivityTestResult(5, 1234)).unsafeRunSync()
  }
}

class NetworkHealthServiceTest {
  val service = new NetworkHealthService()

  def get(path: String): Response[IO] =
    service.router.orNotFound.run(Request[IO](Method.GET, Uri.unsafeFromString(path))).unsafeRunSync()

  @Test def servesPingAndThePage(): Unit = {
    assertEquals("pong", get("/ping").as[String].unsafeRunSync())
    assertEquals(Status.Ok, get("/webpage/index.html").status)
    assertEquals(Status.NotFound, get("/webpage/missing.html").status)
    assertEquals(Status.NotFound, get("/webpage/data/other.json").status)
  }

  @Test def networkStatusFromTheNewestConnectivityTest(): Unit = {
    NetworkHealthServiceTest.seeded
    val json = get("/webpage/data/network_status.json").as[String].unsafeRunSync()
    assertEquals(Right(NetworkHealthData(List(NodeStatus("Site A", "green"), NodeStatus("Site B", "red")), "Research Network",
      1234, Some("An alert"), Some("A note"))), decode[NetworkHealthData](json))
  }

  @Test def webPageZipHoldsThePageAndItsData(): Unit = {
    NetworkHealthServiceTest.seeded
    val jar = File.createTempFile("webpage", ".jar")
    jar.deleteOnExit()
    val jarStream = new JarOutputStream(new FileOutputStream(jar))
    List("webpage/", "webpage/index.html", "other.txt").foreach { name =>
      jarStream.putNextEntry(new ZipEntry(name))
      if (!name.endsWith("/")) jarStream.write(name.getBytes)
    }
    jarStream.close()

    val zip = new ZipInputStream(new ByteArrayInputStream(service.createWebPageZip(jar.getPath).unsafeRunSync()))
    val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(_.getName -> new String(zip.readAllBytes)).toList
    assertEquals(List("webpage/", "webpage/index.html", "webpage/data/network_status.json"), entries.map(_._1))
    assertEquals(get("/webpage/data/network_status.json").as[String].unsafeRunSync(), entries.last._2)
  }
}
