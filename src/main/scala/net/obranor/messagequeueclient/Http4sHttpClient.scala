/*
 * Builds an http4s Client[IO] on top of AsyncHttpClient, optionally sending every request through
 * a proxy with preemptive basic authentication. For each request, the http4s body stream is first
 * collected fully into memory, then copied with method, URI and headers into an AsyncHttpClient
 * request. The request runs on the one shared async client, and its completion is bridged into IO.
 * Status, headers and the whole response body are copied back into an http4s Response. The
 * client's shutdown effect closes the shared async client.
 */
package net.obranor.messagequeueclient

import cats.data.Kleisli
import cats.effect.IO
import fs2.Stream
import java.io.ByteArrayInputStream
import org.asynchttpclient.{DefaultAsyncHttpClient, DefaultAsyncHttpClientConfig, Realm, RequestBuilder, Response => AsyncResponse}
import org.asynchttpclient.proxy.ProxyServer
import org.http4s.{Header, Headers, Request, Response, Status}
import org.http4s.client.{Client, DisposableResponse}
import scala.collection.JavaConverters._

case class ProxyParameters(hostName: String, port: Int, userName: Option[String], password: Option[String])

object Http4sHttpClient {

  /**
   * Yields None unless both host and port are present, while credentials pass through as given:
   * Some("proxy"), Some(8080), None, None gives Some(ProxyParameters("proxy", 8080, None, None)),
   * but a missing port gives None.
   */
  def optionsToProxyParameters(hostName: Option[String], port: Option[Int], userName: Option[String], password: Option[String]): Option[ProxyParameters] =
    for (host <- hostName; proxyPort <- port) yield ProxyParameters(host, proxyPort, userName, password)

  def createHttpClient(proxyParameters: Option[ProxyParameters]): Client[IO] = {
    val config = new DefaultAsyncHttpClientConfig.Builder()
    proxyParameters.foreach { proxy =>
      val proxyServer = new ProxyServer.Builder(proxy.hostName, proxy.port)
      // A realm is set only when both user and password exist, and preemptive mode sends the
      // credentials on the first request rather than after a 407 challenge.
      for (user <- proxy.userName; password <- proxy.password)
        proxyServer.setRealm(new Realm.Builder(user, password).setScheme(Realm.AuthScheme.BASIC).setUsePreemptiveAuth(true))
      config.setProxyServer(proxyServer)
    }
    // All requests made through the returned Client share this instance, which stays open until
    // the shutdown effect at the end runs.
    val asyncHttpClient = new DefaultAsyncHttpClient(config.build())

    def open(request: Request[IO]): IO[DisposableResponse[IO]] = request.body.compile.toVector.flatMap { body =>
      // An unsized body, and headers added after build, leave the request as it is given.
      val asyncRequest = new RequestBuilder(request.method.name).setUrl(request.uri.renderString)
        .setBody(if (body.isEmpty) null else new ByteArrayInputStream(body.toArray)).build()
      request.headers.foreach(header => asyncRequest.getHeaders.add(header.name.value, header.value))
      // A non-null error fails the IO as Left; otherwise the response completes it as Right.
      IO.async[AsyncResponse] { callback =>
        asyncHttpClient.executeRequest(asyncRequest).toCompletableFuture
          .whenComplete((response, error) => callback(Option(error).toLeft(response)))
      }
    }.map { response =>
      val headers = response.getHeaders.asScala.map(entry => Header(entry.getKey, entry.getValue)).toList
      // The body bytes are already fully read here, so disposing the response has nothing left to
      // release and is IO.unit.
      DisposableResponse(Response[IO](Status(response.getStatusCode, response.getStatusText), headers = Headers(headers),
        body = Stream.emits(response.getResponseBodyAsBytes)), IO.unit)
    }

    Client(Kleisli(open), IO(asyncHttpClient.close()))
  }
}
