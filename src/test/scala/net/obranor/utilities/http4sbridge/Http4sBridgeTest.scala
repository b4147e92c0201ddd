/*
 * Integration test for Http4sBridgeMain. It generates a self-signed keystore, makes it the JVM's
 * default key and trust store, and starts a local HTTPS echo server. For each test, the bridge is
 * started on a free port and sent a plain HTTP PUT. The test checks that method, URI, Host, a
 * custom header and the body reach the target and come back. The second test adds a minimal
 * CONNECT proxy in between and checks the tunnel request line and its basic credentials.
 */
package net.obranor.utilities.http4sbridge

import com.sun.net.httpserver.{HttpsConfigurator, HttpsServer}
import java.io.File
import java.net.{HttpURLConnection, InetSocketAddress, ServerSocket, Socket, URL}
import java.util.Base64
import javax.net.ssl.SSLContext
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scala.io.Source

object Http4sBridgeTest {

  val keyStore = new File("target/localhost.p12")
  // Removed first so keytool writes a fresh store instead of meeting one left by an earlier run.
  keyStore.delete()
  new ProcessBuilder("keytool", "-genkeypair", "-keystore", keyStore.getPath, "-storepass", "password",
    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start().waitFor()
  // One file serves as both key and trust store so clients in this JVM trust the server's
  // self-signed certificate; these properties must be set before SSLContext.getDefault below.
  for (store <- Seq("keyStore", "trustStore")) {
    System.setProperty(s"javax.net.ssl.$store", keyStore.getPath)
    System.setProperty(s"javax.net.ssl.${store}Password", "password")
  }

  val target = HttpsServer.create(new InetSocketAddress("localhost", 0), 0)
  target.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault))
  target.createContext("/", exchange => {
    // For the test request this gives "PUT /echo?name=value [localhost:PORT] body", where the
    // brackets come from rendering the Host header's value list.
    val answer = s"${exchange.getRequestMethod} ${exchange.getRequestURI} ${exchange.getRequestHeaders.get("Host")} " + Source.fromInputStream(exchange.getRequestBody).mkString
    exchange.getResponseHeaders.put("X-Test", exchange.getRequestHeaders.get("X-Test"))
    exchange.sendResponseHeaders(201, answer.length)
    exchange.getResponseBody.write(answer.getBytes)
    exchange.close()
  })
  target.start()
  val targetPort = target.getAddress.getPort

  def thread(body: => Unit): Unit = new Thread(() => body).start()

  def assertForwarded(arguments: String*): Unit = {
    // Binding port 0 and closing at once yields a free port for the bridge to listen on.
    val socket = new ServerSocket(0)
    val port = socket.getLocalPort
    socket.close()
    // Arguments are listen port, target host and target port, followed by the optional proxy host,
    // port, user and password seen in the proxy test.
    thread(Http4sBridgeMain.main((Seq(port.toString, "localhost", targetPort.toString) ++ arguments).toArray))
    // Polls every 100 ms until the bridge accepts connections.
    while (util.Try(new Socket("localhost", port).close()).isFailure) Thread.sleep(100)

    val connection = new URL(s"http://localhost:$port/echo?name=value").openConnection.asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("PUT")
    connection.setRequestProperty("X-Test", "header")
    connection.setDoOutput(true)
    connection.getOutputStream.write("body".getBytes)
    assertEquals(201, connection.getResponseCode)
    assertEquals("header", connection.getHeaderField("X-Test"))
    assertEquals(s"PUT /echo?name=value [localhost:$targetPort] body", Source.fromInputStream(connection.getInputStream).mkString)
  }
}

class Http4sBridgeTest {
  import Http4sBridgeTest._

  @Test def forwardsToTarget(): Unit = assertForwarded()

  @Test def forwardsThroughProxyWithBasicAuthentication(): Unit = {
    var proxyHead = ""
    val proxy = new ServerSocket(0)
    thread(while (true) {
      val client = proxy.accept()
      // Reads the request head byte by byte up to the blank line so the test can inspect it later.
      while (!proxyHead.endsWith("\r\n\r\n")) proxyHead += client.getInputStream.read().toChar
      val tunnel = new Socket("localhost", targetPort)
      // After confirming the tunnel, bytes are piped both ways, so TLS runs end to end between
      // bridge and target.
      client.getOutputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes)
      thread(client.getInputStream.transferTo(tunnel.getOutputStream))
      thread(tunnel.getInputStream.transferTo(client.getOutputStream))
    })
    assertForwarded("localhost", proxy.getLocalPort.toString, "user", "password")
    assertEquals(s"CONNECT localhost:$targetPort HTTP/1.1", proxyHead.linesIterator.next)
    assertTrue(proxyHead.contains("proxy-authorization: Basic " + Base64.getEncoder.encodeToString("user:password".getBytes)))
  }
}
