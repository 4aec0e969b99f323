package org.mule.weave.v2.module.http

import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values._

class RequestFunctionValueTest {

  @Test
  def postsTheBodyAndAnswersTheStatus(): Unit = {
    implicit val ctx: EvaluationContext = EvaluationContext()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/echo", exchange => {
      val body = scala.io.Source.fromInputStream(exchange.getRequestBody).mkString.getBytes
      exchange.sendResponseHeaders(201, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try {
      val request = ObjectValue(Seq(
        KeyValuePair(KeyValue("url"), StringValue(s"http://127.0.0.1:${server.getAddress.getPort}/echo")),
        KeyValuePair(KeyValue("method"), StringValue("POST")),
        KeyValuePair(KeyValue("body"), StringValue("hello"))))
      val response = RequestFunctionValue().call(request).evaluate.asInstanceOf[ObjectSeq]
      assertEquals("false", response.selectValue(KeyValue("err")).evaluate.toString)
      assertEquals("201", response.selectValue(KeyValue("status")).evaluate.toString)
    } finally {
      server.stop(0)
    }
  }
}
