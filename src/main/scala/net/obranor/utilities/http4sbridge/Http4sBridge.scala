/*
 * Runs a local HTTP server that forwards each request it receives to one fixed HTTPS host and
 * port, optionally through a proxy. Http4sBridgeMain checks the command-line arguments, builds a
 * client from any proxy settings, and passes the same argument array to Http4sBridge, whose stream
 * reads the first three arguments and serves on localhost. Each request is rewritten to the target
 * authority and Host header, sent with the shared client, and its response is streamed back.
 */
package net.obranor.utilities.http4sbridge

import cats.effect.IO
import fs2.{Stream, StreamApp}
import fs2.StreamApp.ExitCode
import net.obranor.messagequeueclient.{Http4sHttpClient, ProxyParameters}
import org.http4s.{HttpService, Request, Uri, headers}
import org.http4s.client.{Client, DisposableResponse}
import org.http4s.server.blaze.BlazeBuilder

object Http4sBridgeMain {

  def main(args: Array[String]): Unit = try {
    // Three to seven arguments are accepted: local port, target host and target port, then up to
    // four proxy values; five arguments, for example, give a proxy host and port with no
    // credentials.
    if (args.length < 3 || args.length > 7) throw WrongNumberOfArguments(args.mkString(", "))
    else {
      // Option(_) turns any null element into None.
      val optionArgs: Seq[Option[String]] = args.map(Option(_))
      // Arguments 3 to 6 are optional, and applyOrElse yields None for any index past the end of
      // the array.
      val proxyDomainName = optionArgs.applyOrElse(3, (s: Int) => None)
      // A non-numeric proxy port throws NumberFormatException, a subclass of
      // IllegalArgumentException, so it prints usage and exits with code 1.
      val proxyPort = optionArgs.applyOrElse(4, (s: Int) => None).map(_.toInt)
      val proxyUser = optionArgs.applyOrElse(5, (s: Int) => None)
      val proxyPassword = optionArgs.applyOrElse(6, (s: Int) => None)

      val proxyParameters:Option[ProxyParameters] = Http4sHttpClient.optionsToProxyParameters(proxyDomainName, proxyPort, proxyUser, proxyPassword)
      val httpClient: Client[IO] = Http4sHttpClient.createHttpClient(proxyParameters)

      // The full array goes to StreamApp's main, proxy values included, but stream reads only
      // indexes 0 to 2.
      new Http4sBridge(httpClient).main(args)
    }
  } catch {
      // Known argument errors print their message and the usage text and exit with 1; any other
      // failure prints a stack trace and exits with 2.
      case arguments: WrongNumberOfArguments =>
        println(arguments.message)
        printUsage()
        System.exit(1)
        throw arguments
      case badArgument: IllegalArgumentException =>
        println(badArgument.getMessage)
        printUsage()
        System.exit(1)
        throw badArgument
      case other:Throwable =>
        other.printStackTrace()
        System.exit(2)
        throw other
    }

  def printUsage():Unit = println(
    """Usage: ./http4sBridge port targetHostName targetPort [proxyHostName proxyPort [proxyUserName proxyPassword]]
        |
        |Forward requests from http://localhost:port to https://targetDomainName:targetPort
        |
        |Exit codes: 0 success
        |            1 known error
        |            2 unknown error (with an accompanying stack trace).
        |
        |Examples:
        |./http4sBridge 3333 target-host.example 6443
        |./http4sBridge 3333 target-host.example 6443 proxy.example.com 8888
        |./http4sBridge 3333 target-host.example 6443 proxy.example.com 8888 yourName cleverPassword
        |""".stripMargin)
}

case class Http4sBridge(httpClient:Client[IO]) extends StreamApp[IO] {

  import scala.concurrent.ExecutionContext.Implicits.global

  override def stream(args: List[String], requestShutdown: IO[Unit]): Stream[IO, ExitCode] = {

    // Index 0 and index 2 must parse as Int.
    val localPort = args(0).toInt
    val targetDomainName = args(1)
    val targetPort = args(2).toInt

    val bridgeService = createBridgeService(targetDomainName, targetPort)

    // Binding to "localhost" restricts the server to connections from this machine.
    BlazeBuilder[IO]
      .bindHttp(localPort, "localhost")
      .mountService(bridgeService, "/")
      .serve
  }

  def createBridgeService(domainName:String, port:Int): HttpService[IO] = HttpService[IO] {
    case request: Request[IO] =>

      // Any user info on the incoming request is kept on the forwarded one.
      val userInfo: Option[String] = request.uri.authority.flatMap(_.userInfo)

      val authority = Uri.Authority(userInfo, Uri.RegName(domainName), Option(port))

      val forwardUri = request.uri.copy(scheme = Some(Uri.Scheme.https), authority = Option(authority))
      // The Host header is replaced so the target sees its own name and port rather than
      // localhost.
      val forwardedRequest = request.withUri(forwardUri).putHeaders(headers.Host(domainName, port))

      httpClient.open(forwardedRequest).map(_ match {
        case DisposableResponse(response,disposable) =>

          // The connection is released only once the caller's response body stream finishes.
          val closingBody = response.body.onFinalize(disposable)

          response.copy(body = closingBody)

      }) //substitute a Response[IO] that frees the HTTP connection when its body is consumed
  }
}

/**
 * The message is the comma-joined argument list.
 */
case class WrongNumberOfArguments(message:String) extends Exception(message)
