// Stand-in (stubs/tools) for a tool of the language's maker; see the README, "Stand-ins".
package com.garletia.weave.docs

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import scala.collection.mutable

/**
  * Stand-in for the maker's docs portal, a plain local one: `POST /login` (form `username`, `password`) answers a
  * token when they are the configured user's, `PUT /portal/<path>` with that token stores the body under the
  * folder at `<path>`.
  *
  * Usage: PortalStandIn <port> <folder> <user> <password> (listens on 127.0.0.1).
  */
object PortalStandIn {

  def main(args: Array[String]): Unit = {
    if (args.length != 4) {
      System.err.println("Usage: PortalStandIn <port> <folder> <user> <password>")
      sys.exit(2)
    }
    val server = start(args(0).toInt, new File(args(1)), args(2), args(3))
    println(s"Portal listening on http://127.0.0.1:${server.getAddress.getPort}, storing pages in ${args(1)}")
  }

  def start(port: Int, folder: File, user: String, password: String): HttpServer = {
    val tokens = mutable.Set[String]()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/login", (exchange: HttpExchange) => {
      val form = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8).split("&").filter(_.contains("=")).map(p => {
        val Array(k, v) = p.split("=", 2)
        k -> URLDecoder.decode(v, "UTF-8")
      }).toMap
      if (exchange.getRequestMethod == "POST" && form.get("username").contains(user) && form.get("password").contains(password)) {
        val token = UUID.randomUUID().toString
        tokens.synchronized(tokens += token)
        reply(exchange, 200, token)
      } else {
        reply(exchange, 401, "Invalid username or password")
      }
    })
    server.createContext("/portal/", (exchange: HttpExchange) => {
      val token = Option(exchange.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer ")).getOrElse("")
      val path = exchange.getRequestURI.getPath.stripPrefix("/portal/")
      val target = new File(folder, path)
      if (!tokens.synchronized(tokens.contains(token))) {
        reply(exchange, 401, "Not logged in")
      } else if (exchange.getRequestMethod != "PUT") {
        reply(exchange, 400, "Expecting PUT /portal/<path>")
      } else {
        target.getParentFile.mkdirs()
        Files.write(target.toPath, exchange.getRequestBody.readAllBytes())
        println(s"Stored $path")
        reply(exchange, 201, "Stored " + path)
      }
    })
    server.start()
    server
  }

  private def reply(exchange: HttpExchange, status: Int, body: String): Unit = {
    val bytes = body.getBytes(StandardCharsets.UTF_8)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }
}
