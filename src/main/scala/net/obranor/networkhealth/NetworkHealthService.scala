/*
 * Serves a network health web page over HTTP: a ping route, static page files from the classpath,
 * a JSON status document, and a zip download of the page. The JSON is built by
 * getNetworkHealthData from the most recent connectivity test in the hub database plus
 * configuration, and both the data route and the download use it. The download copies every jar
 * entry whose name contains "webpage" into an in-memory zip through ZipUtil, then appends a
 * freshly built JSON entry. The zip's bytes are read only after the zip stream is closed.
 */
package net.obranor.networkhealth

import java.io._
import java.nio.file.attribute.FileTime
import java.util.jar.JarFile
import java.util.zip.{ZipEntry, ZipOutputStream}

import cats.effect.{ContextShift, IO}
import io.circe.generic.auto._
import io.circe.syntax._
import net.obranor.config.ConfigExtensions
import net.obranor.http4s.catsio.ExecutionContexts
import net.obranor.hub.data.store.HubDb.db
import net.obranor.log.Log
import net.obranor.protocol.version.v1.CrcResult
import org.http4s.dsl.impl.Auth
import org.http4s.dsl.io._
import org.http4s.server.Router
import org.http4s.{Header, HttpRoutes, Request, Response, StaticFile}

import scala.collection.mutable.ListBuffer
import scala.util.control.NonFatal

class NetworkHealthService extends Auth {
  /**
   * StaticFile.fromResource and fs2 readInputStream both need an implicit ContextShift. This one
   * shifts their blocking reads onto the long action execution context.
   */
  implicit val contextShift: ContextShift[IO] = IO.contextShift(ExecutionContexts.longActionExecutionContext)

  /**
   * Looks up the classpath resource with a leading slash, so "webpage/app.js" resolves to
   * "/webpage/app.js". A missing resource becomes a 404 whose text names the file.
   */
  def staticResource(file: String, request: Request[IO]): IO[Response[IO]] = {
    StaticFile.fromResource(s"/$file", ExecutionContexts.longActionExecutionContext, Some(request))
      .getOrElseF(NotFound("File not found " + file))
  }

  /**
   * Mounts the service at the empty prefix, so its patterns match request paths from the root.
   */
  def router: HttpRoutes[IO] = Router(
    "" -> service
  )

  /**
   * Cases are tried in order. The data case comes before the general webpage case, so
   * network_status.json is always computed rather than served from resources. Any other JSON name
   * under webpage/data gets a 404 even if such a resource exists.
   */
  val service = HttpRoutes.of[IO] {
    case GET -> Root / "ping" => Ok("pong")
    case GET -> Root / "webpage" / "data" / jsonFile if List(".json").exists(jsonFile.endsWith) =>
      jsonFile match {
        case "network_status.json" => Ok(getNetworkHealthData)
        case _ => NotFound(jsonFile)
      }
    // The guard joins all remaining segments and checks only the ending. For /webpage/css/app.css,
    // rest prints as "/css/app.css", and dropping the leading slash gives "css/app.css".
    // /webpage/download has none of the listed endings, so it falls through to the next case.
    case req@GET -> "webpage" /: rest if List(".css", ".json", ".js", ".map", ".html", ".jpg").exists(rest.toList.mkString.endsWith) =>
      val newPath = rest.toString.drop(1)
      staticResource("webpage/" + newPath, req)
    // The zip is produced as an InputStream, and fs2 reads it in 2048-byte chunks on the long
    // action context.
    case GET -> Root / "webpage" / "download"  =>
      Ok(fs2.io.readInputStream[IO](downloadWebPage, 2048, ExecutionContexts.longActionExecutionContext),
        Header("Content-Type", "application/zip")
      )
  }
  
  
  /**
   * Works only when the page is packaged inside a jar. For example, a resource URL of
   * jar:file:/opt/app.jar!/webpage/ yields the path /opt/app.jar.
   */
  def downloadWebPage: IO[InputStream] = {

    val path = getClass.getClassLoader.getResource("webpage/")
    // strip the "file:" prefix and the trailing "!/webpage/" to get the jar path
    val jarFile = path.getPath.drop(5).dropRight(10)
    // The jar copy inside createWebPageZip runs as soon as this method is called, not when the
    // returned IO runs. Only the JSON step and the conversion to a stream are deferred.
    val byteArrayIO = createWebPageZip(jarFile)
    byteArrayIO.map(byteArray => new ByteArrayInputStream(byteArray))
  }

  /**
   * ZipUtil returns the open zip stream together with its backing buffer. The buffer is read only
   * after addJsonToZip has closed the zip, because ZipOutputStream writes its central directory on
   * close and the bytes before that are not a complete archive.
   */
  def createWebPageZip(jarFile: String): IO[Array[Byte]] = {
    val zipAndBAOS = ZipUtil.createZipStream(jarFile)
    addJsonToZip(zipAndBAOS._1).map(_ => zipAndBAOS._2.toByteArray)
  }  
  

  /**
   * Appends the status JSON as the last entry and closes the zip. The copied jar entries must not
   * already include this entry name, since ZipOutputStream rejects duplicate names.
   */
  def addJsonToZip(zipStream: ZipOutputStream): IO[Unit] = {
    val entry =  new ZipEntry("webpage/data/network_status.json")
    entry.setCreationTime(FileTime.fromMillis(System.currentTimeMillis))
    entry.setComment("Created by SHRINE")
    // putNextEntry runs immediately, while the database query runs only when the returned IO runs.
    // The entry is therefore open before any JSON exists.
    zipStream.putNextEntry(entry)
    val networkJsonIO: IO[String] = getNetworkHealthData

    // bracket closes the zip whether the query and write succeed or fail, so a failed database
    // call still finishes the stream and then propagates the error.
    IO(zipStream).bracket { zip =>
      networkJsonIO.map(networkJson => zip.write(networkJson.getBytes))
    }{ zip =>
      IO(zip.close())
    }
  }

  /**
   * Two sequential database calls: the newest connectivity test result supplies the queryId, and
   * the most recent per-node results for that query become the node list. Configuration is read
   * again on every call.
   */
  def getNetworkHealthData: IO[String] = {
    for {   
       connectivityTestResult <- db.selectRecentConnectivityTestResultIO()
       queryResults <- db.selectMostRecentResultsForQueryIO(connectivityTestResult.queryId)
    } yield {
      val nodeStatusList = new ListBuffer[NodeStatus]()
      for( queryResult <- queryResults){
        // A CrcResult counts as healthy, and every other result type counts as a failure.
        val statusColor = queryResult match {
          case _: CrcResult => "green"
          case _ => "red"
        }
        nodeStatusList += NodeStatus(queryResult.adapterNodeName, statusColor)
      }
      // Sorting by name gives a stable order. For example, an error from "beta" and a CrcResult
      // from "alpha" become [alpha green, beta red].
      val allNodesSorted = nodeStatusList.sortBy(nodeStatus => nodeStatus.name)
      import net.obranor.config.ConfigSource.config
      val networkHealthConfig = config.getConfig("shrine.hub.networkHealth.webpage")
      // networkName is required. Typesafe Config's getString throws if the key is missing, which
      // fails the IO. The two fields below are optional.
      val networkName = networkHealthConfig.getString("networkName")
      val note = ConfigExtensions(networkHealthConfig).getOption("webPageNote", _.getString)
      val alertMsg = ConfigExtensions(networkHealthConfig).getOption("alertMessage", _.getString)
      // The JSON timestamp is the change date of the connectivity test result, not the time this
      // document was built.
      val lastUpdated = connectivityTestResult.changeDate
      val networkHealthData = NetworkHealthData(allNodesSorted.toList, networkName, lastUpdated, alertMsg, note)
      networkHealthData.asJson.toString
    }
  }

  /**
   * Returns a fixed multi-line text. stripMargin removes each line's leading whitespace up to and
   * including the "|" marker.
   */
  def getTestErrorStackTrace: String =
    """com.sun.jersey.api.client.ClientHandlerExceptionjava.net.ConnectException: Connection refused (Connection refused)
             |com.sun.jersey.client.urlconnection.URLConnectionClientHandler.handle(URLConnectionClientHandler.java:155)
             |com.sun.jersey.api.client.Client.handle(Client.java:652)
             |com.sun.jersey.api.client.WebResource.handle(WebResource.java:682)
             |com.sun.jersey.api.client.WebResource.access$200(WebResource.java:74)
             |com.sun.jersey.api.client.WebResource$Builder.post(WebResource.java:560)
             |net.obranor.http4s.client.legacy.JerseyHttpClient.post(JerseyHttpClient.scala:56)
             |net.obranor.http4s.client.legacy.Poster.post(Poster.scala:12)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2$$anonfun$apply$1.apply(RemoteAdapterClient.scala:53)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2$$anonfun$apply$1.apply(RemoteAdapterClient.scala:51)
             |scala.concurrent.impl.ExecutionContextImpl$DefaultThreadFactory$$anon$2$$anon$4.block(ExecutionContextImpl.scala:48)
             |scala.concurrent.forkjoin.ForkJoinPool.managedBlock(ForkJoinPool.java:3640)
             |scala.concurrent.impl.ExecutionContextImpl$DefaultThreadFactory$$anon$2.blockOn(ExecutionContextImpl.scala:45)
             |scala.concurrent.package$.blocking(package.scala:123)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2.apply(RemoteAdapterClient.scala:51)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2.apply(RemoteAdapterClient.scala:51)
             |scala.concurrent.impl.Future$PromiseCompletingRunnable.liftedTree1$1(Future.scala:24)
             |scala.concurrent.impl.Future$PromiseCompletingRunnable.run(Future.scala:24)
             |scala.concurrent.impl.ExecutionContextImpl$AdaptedForkJoinTask.exec(ExecutionContextImpl.scala:121)
             |scala.concurrent.forkjoin.ForkJoinTask.doExec(ForkJoinTask.java:260)
             |scala.concurrent.forkjoin.ForkJoinPool$WorkQueue.runTask(ForkJoinPool.java:1339)
             |scala.concurrent.forkjoin.ForkJoinPool.runWorker(ForkJoinPool.java:1979)
             |scala.concurrent.forkjoin.ForkJoinWorkerThread.run(ForkJoinWorkerThread.java:107)java.net.ConnectExceptionConnection refused (Connection refused)
             |java.net.PlainSocketImpl.socketConnect(Native Method)
             |java.net.AbstractPlainSocketImpl.doConnect(AbstractPlainSocketImpl.java:350)
             |java.net.AbstractPlainSocketImpl.connectToAddress(AbstractPlainSocketImpl.java:206)
             |java.net.AbstractPlainSocketImpl.connect(AbstractPlainSocketImpl.java:188)
             |java.net.SocksSocketImpl.connect(SocksSocketImpl.java:392)
             |java.net.Socket.connect(Socket.java:589)
             |sun.security.ssl.SSLSocketImpl.connect(SSLSocketImpl.java:668)
             |sun.net.NetworkClient.doConnect(NetworkClient.java:175)
             |sun.net.www.http.HttpClient.openServer(HttpClient.java:432)
             |sun.net.www.http.HttpClient.openServer(HttpClient.java:527)
             |sun.net.www.protocol.https.HttpsClient.<init>(HttpsClient.java:264)
             |sun.net.www.protocol.https.HttpsClient.New(HttpsClient.java:367)
             |sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection.getNewHttpClient(AbstractDelegateHttpsURLConnection.java:191)
             |sun.net.www.protocol.http.HttpURLConnection.plainConnect0(HttpURLConnection.java:1138)
             |sun.net.www.protocol.http.HttpURLConnection.plainConnect(HttpURLConnection.java:1032)
             |sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection.connect(AbstractDelegateHttpsURLConnection.java:177)
             |sun.net.www.protocol.http.HttpURLConnection.getOutputStream0(HttpURLConnection.java:1316)
             |sun.net.www.protocol.http.HttpURLConnection.getOutputStream(HttpURLConnection.java:1291)
             |sun.net.www.protocol.https.HttpsURLConnectionImpl.getOutputStream(HttpsURLConnectionImpl.java:250)
             |com.sun.jersey.client.urlconnection.URLConnectionClientHandler$1$1.getOutputStream(URLConnectionClientHandler.java:238)
             |com.sun.jersey.api.client.CommittingOutputStream.commitStream(CommittingOutputStream.java:117)
             |com.sun.jersey.api.client.CommittingOutputStream.write(CommittingOutputStream.java:89)
             |sun.nio.cs.StreamEncoder.writeBytes(StreamEncoder.java:221)
             |sun.nio.cs.StreamEncoder.implFlushBuffer(StreamEncoder.java:291)
             |sun.nio.cs.StreamEncoder.implFlush(StreamEncoder.java:295)
             |sun.nio.cs.StreamEncoder.flush(StreamEncoder.java:141)
             |java.io.OutputStreamWriter.flush(OutputStreamWriter.java:229)
             |java.io.BufferedWriter.flush(BufferedWriter.java:254)
             |com.sun.jersey.core.util.ReaderWriter.writeToAsString(ReaderWriter.java:191)
             |com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider.writeToAsString(AbstractMessageReaderWriterProvider.java:128)
             |com.sun.jersey.core.impl.provider.entity.StringProvider.writeTo(StringProvider.java:88)
             |com.sun.jersey.core.impl.provider.entity.StringProvider.writeTo(StringProvider.java:58)
             |com.sun.jersey.api.client.RequestWriter.writeRequestEntity(RequestWriter.java:300)
             |com.sun.jersey.client.urlconnection.URLConnectionClientHandler._invoke(URLConnectionClientHandler.java:217)
             |com.sun.jersey.client.urlconnection.URLConnectionClientHandler.handle(URLConnectionClientHandler.java:153)
             |com.sun.jersey.api.client.Client.handle(Client.java:652)
             |com.sun.jersey.api.client.WebResource.handle(WebResource.java:682)
             |com.sun.jersey.api.client.WebResource.access$200(WebResource.java:74)
             |com.sun.jersey.api.client.WebResource$Builder.post(WebResource.java:560)
             |net.obranor.http4s.client.legacy.JerseyHttpClient.post(JerseyHttpClient.scala:56)
             |net.obranor.http4s.client.legacy.Poster.post(Poster.scala:12)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2$$anonfun$apply$1.apply(RemoteAdapterClient.scala:53)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2$$anonfun$apply$1.apply(RemoteAdapterClient.scala:51)
             |scala.concurrent.impl.ExecutionContextImpl$DefaultThreadFactory$$anon$2$$anon$4.block(ExecutionContextImpl.scala:48)
             |scala.concurrent.forkjoin.ForkJoinPool.managedBlock(ForkJoinPool.java:3640)
             |scala.concurrent.impl.ExecutionContextImpl$DefaultThreadFactory$$anon$2.blockOn(ExecutionContextImpl.scala:45)
             |scala.concurrent.package$.blocking(package.scala:123)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2.apply(RemoteAdapterClient.scala:51)
             |net.obranor.adapter.client.RemoteAdapterClient$$anonfun$query$2.apply(RemoteAdapterClient.scala:51)
             |scala.concurrent.impl.Future$PromiseCompletingRunnable.liftedTree1$1(Future.scala:24)
             |scala.concurrent.impl.Future$PromiseCompletingRunnable.run(Future.scala:24)
             |scala.concurrent.impl.ExecutionContextImpl$AdaptedForkJoinTask.exec(ExecutionContextImpl.scala:121)
             |scala.concurrent.forkjoin.ForkJoinTask.doExec(ForkJoinTask.java:260)
             |scala.concurrent.forkjoin.ForkJoinPool$WorkQueue.runTask(ForkJoinPool.java:1339)
             |scala.concurrent.forkjoin.ForkJoinPool.runWorker(ForkJoinPool.java:1979)
             |scala.concurrent.forkjoin.ForkJoinWorkerThread.run(ForkJoinWorkerThread.java:107)""".stripMargin
}

object ZipUtil {
  /**
   * Copies every jar entry whose name contains "webpage" anywhere, directories included. A
   * non-fatal error stops the copying, is logged, closes the stream and is rethrown. The jar is
   * closed on every path.
   */
  def createZipStream(jar: String): (ZipOutputStream, ByteArrayOutputStream) = {
    // 2048 is only the starting capacity, and the buffer grows to hold the whole archive in
    // memory.
    val byteArrayOutputStream = new ByteArrayOutputStream(2048)
    val zipStream = new ZipOutputStream(byteArrayOutputStream)
    var jf: JarFile = null
    try {
      // The jar is opened here rather than at its declaration, so the finally block can tell
      // whether it was ever opened.
      jf = new JarFile(jar)
      val iter = jf.entries
      while (iter.hasMoreElements) {
        val entry = iter.nextElement
        if(entry.getName.contains("webpage")){
          // The name test matches paths such as webpage/ and webpage/data/. Directory entries give
          // an empty input stream, so they are stored as zero-byte entries.
          addToZipFile(entry.getName, entry.getLastModifiedTime.toMillis, jf.getInputStream(entry), zipStream)
        }
      }
    } catch {
      case NonFatal(e1) =>
        Log.error("Error while zipping.", e1)
        if (zipStream != null) zipStream.close()
        // The error goes to the caller, which receives no stream because the method throws.
        throw e1
    } finally {
      // Runs after every entry's input stream has already been fully read and closed inside
      // addToZipFile.
      if (jf != null) jf.close()
    }
    (zipStream, byteArrayOutputStream)
  }

  /**
   * Writes one entry and copies the stream into it. No closeEntry call is needed, because the next
   * putNextEntry or close on ZipOutputStream finishes the current entry.
   */
  private def addToZipFile(inputFileName: String, lastModified:Long, inputStream: InputStream, zipStream: ZipOutputStream): Unit = {

    try {
      val entry = new ZipEntry(inputFileName)
      // The jar entry's last-modified time becomes the zip entry's creation time.
      entry.setCreationTime(FileTime.fromMillis(lastModified))
      entry.setComment("Created by SHRINE")
      zipStream.putNextEntry(entry)
      
      Log.info("Generated new entry for: " + inputFileName)
      val readBuffer = new Array[Byte](2048)
      var amountRead = 0
      var written = 0

      // Copies in 2048-byte chunks until read returns -1. A 5000-byte file reads 2048, 2048 and
      // 904 bytes, and written ends at 5000.
      amountRead = inputStream.read(readBuffer)
      while (amountRead > 0) {
        zipStream.write(readBuffer, 0, amountRead)
        written += amountRead
        amountRead = inputStream.read(readBuffer)
      }
      Log.info("Stored " + written + " bytes to " + inputFileName)
    } catch {
      case ioe: IOException =>
        // Wraps the IOException with the entry name. createZipStream then logs the error, closes
        // the zip and rethrows it.
        throw new Exception("Unable to process " + inputFileName, ioe)
    } finally {
      // The input stream is closed on every path, including after a failed write.
      if (inputStream != null) inputStream.close()
    }
  }

}
/**
 * circe's generic auto derivation encodes this as an object with keys "name" and "statusColor".
 */
case class NodeStatus(name: String, statusColor: String)
/**
 * The field names become the JSON keys. circe encodes a None alert message or note as null.
 */
case class NetworkHealthData(nodes: List[NodeStatus], networkName: String, timestamp: Long, alertMessage: Option[String], note: Option[String])
/**
 * Passes its message straight to Exception, so getMessage returns it.
 */
case class ConnectivityTestException(message: String) extends Exception(message)
