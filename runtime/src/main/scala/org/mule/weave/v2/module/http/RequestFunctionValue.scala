/*
 * Builds a one-argument function value that sends an HTTP request with scalaj-http and returns an
 * object describing what happened. The function reads each option from the request object, falling
 * back to defaults for most of them. It threads an immutable request builder through
 * reassignments, sends it once with asString, then adds the response body, status, headers and
 * cookies and the headers actually sent to one growing key-value list. Every Throwable raised
 * along the way, including the validation errors thrown here, is caught and recorded as err true
 * plus a message, so callers get an object back instead of an exception.
 */
package org.mule.weave.v2.module.http

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.types.{BinaryType, BooleanType, NumberType, ObjectType, StringType}
import org.mule.weave.v2.model.values._
import scalaj.http.{Http, HttpOptions}
import org.mule.weave.v2.model.values.math.Number

object RequestFunctionValue {
  //url, body, method = "GET", allowRedirect = false, headers = {}, cookies = {}, allowUnsafeSSL = false, connTimeout=10000, allowCompression = true, readTimeout=30000

  def fun: WeaveFunction1 = (ctx: EvaluationContext, requestValue: Value[_]) => {
    implicit val implicitCtx: EvaluationContext = ctx
    var responseKeys = Seq[KeyValuePair]()
    try {

      // Materialized once so the many keyValueOf lookups below all read the same evaluated object.
      val requestObject = ObjectType.coerce(requestValue).materialize
      val method = try {
        // A missing method falls back to GET. A value that cannot be coerced ends up, through the
        // outer catch, as message "request.method must be a String".
        StringType.coerce(requestObject.evaluate.keyValueOf(KeyValue("method")).getOrElse(KeyValuePair(KeyValue("method"), StringValue("GET")))._2).evaluate.toString
      } catch {
        case e: Throwable =>
          throw new Exception("request.method must be a String", e)
      }

      val url = try {
        // url has no default: .get on a missing key throws, and the wrapper reports that case with
        // the same "must be a String" message as a value of the wrong type.
        StringType.coerce(requestObject.evaluate.keyValueOf(KeyValue("url")).get._2).evaluate.toString
      } catch {
        case e: Throwable =>
          throw new Exception("request.url must be a String", e)
      }
      // Each builder call returns a new request value, which is why httpRequest is reassigned
      // after every option.
      var httpRequest = Http(url)

      val payloadContent = requestObject.evaluate.keyValueOf(KeyValue("body"))

      // Payload Exists
      if (payloadContent.isDefined) {
        // Payload is Binary
        if (BinaryType.accepts(payloadContent.get._2)) {
          // Binary bodies are sent as raw bytes from the seekable stream. The same stream is
          // echoed back as sentBody.
          val bodyToSend = BinaryType.coerce(payloadContent.get._2).evaluate
          httpRequest = httpRequest.postData(BinaryValue.getBytesFromSeekableStream(bodyToSend))
          responseKeys = responseKeys :+ KeyValuePair(KeyValue("sentBody"), BinaryValue(bodyToSend, UnknownLocationCapable))
        }
        // Payload is String, Object, Array, Number
        else {
          // Any non-binary body is coerced to a string before sending, and that string is what
          // sentBody reports.
          val bodyToSend = StringType.coerce(payloadContent.get._2).evaluate.toString
          httpRequest = httpRequest.postData(bodyToSend)
          responseKeys = responseKeys :+ KeyValuePair(KeyValue("sentBody"), StringValue(bodyToSend))
        }
      }

      // The method is set after the body so that the verb from request.method, GET by default, is
      // the final one.
      httpRequest = httpRequest.method(method)

      //The request that will be sent
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("request"), requestObject)

      // allowRedirect defaults to false. It has no wrapper, so a bad value reports the coercion's
      // own message.
      httpRequest = httpRequest.option(HttpOptions.followRedirects(BooleanType.coerce(requestObject.evaluate.keyValueOf(KeyValue("allowRedirect")).getOrElse(KeyValuePair(KeyValue("allowRedirect"), BooleanValue(false)))._2).evaluate))

      val maybeRequestHeaders = requestObject.evaluate.keyValueOf(KeyValue("headers"))

      if (maybeRequestHeaders.isDefined) {

        val maybeRequestHeadersObject = try {
          ObjectType.coerce(maybeRequestHeaders.get._2).materialize
        } catch {
          case e: Throwable =>
            throw new Exception("request.headers must be an Object", e)
        }

        // Pairs are applied in iteration order, using each key's name. A value that cannot become
        // a string aborts the whole call through the outer catch.
        maybeRequestHeadersObject.evaluate.toIterator.foreach((kvpv) => {
          val key = kvpv._1.evaluate
          val keyString = key.name
          // Each pair adds its own value once, also when its name repeats.
          val headerValue = StringType.coerce(kvpv._2).evaluate.toString
          httpRequest = httpRequest.header(keyString, headerValue)
        })
      }

      val maybeRequestCookies = requestObject.evaluate.keyValueOf(KeyValue("cookies"))

      if (maybeRequestCookies.isDefined) {

        val maybeRequestCookiesObject = try {
          ObjectType.coerce(maybeRequestCookies.get._2).materialize
        } catch {
          case e: Throwable =>
            throw new Exception("request.cookies must be an Object", e)
        }

        maybeRequestCookiesObject.evaluate.toIterator.foreach((kvpv) => {
          val key = kvpv._1.evaluate
          val keyString = key.name
          // Each pair adds its own value once, also when its name repeats.
          val cookieValue = StringType.coerce(kvpv._2).evaluate.toString
          httpRequest = httpRequest.cookie(keyString, cookieValue)
        })
      }

      // Unsafe SSL is enabled only when allowUnsafeSSL coerces to true, and the default is false.
      if (BooleanType.coerce(requestObject.evaluate.keyValueOf(KeyValue("allowUnsafeSSL")).getOrElse(KeyValuePair(KeyValue("allowUnsafeSSL"), BooleanValue(false)))._2).evaluate)
        httpRequest = httpRequest.option(HttpOptions.allowUnsafeSSL)

      // A missing connTimeout becomes 10000. Note the error messages call it connectionTimeout.
      val timeoutKVP = requestObject.evaluate.keyValueOf(KeyValue("connTimeout")).getOrElse(KeyValuePair(KeyValue("connTimeout"), NumberValue(Number(10000))))

      val timeoutValue = try {
        NumberType.coerce(timeoutKVP._2)
      } catch {
        case e: Throwable =>
          throw new Exception("request.connectionTimeout must be a Number", e)
      }

      val timeout = timeoutValue.evaluate.toInt
      // Negative values are rejected. Zero skips the option and leaves the library default, while
      // 5000 sets connTimeout(5000).
      if (timeout < 0) {
        throw new Exception("request.connectionTimeout must be > 0")
      }
      if (timeout > 0) {
        httpRequest = httpRequest.option(HttpOptions.connTimeout(timeout))
      }

      // Compression defaults to true. Any value is passed straight to compress after coercion.
      val compress = requestObject.evaluate.keyValueOf(KeyValue("allowCompression")).getOrElse(KeyValuePair(KeyValue("allowCompression"), BooleanValue(true)))

      val compressValue = try {
        BooleanType.coerce(compress._2)
      } catch {
        case e: Throwable =>
          throw new Exception("request.allowCompression must be a Boolean", e)
      }

      httpRequest = httpRequest.compress(compressValue.evaluate)

      // readTimeout follows the same pattern as connTimeout: the default is 30000, a negative
      // value is an error, and zero keeps the library default.
      val readTimeoutKVP = requestObject.evaluate.keyValueOf(KeyValue("readTimeout")).getOrElse(KeyValuePair(KeyValue("readTimeout"), NumberValue(Number(30000))))

      val readTimeoutValue = try {
        NumberType.coerce(readTimeoutKVP._2)
      } catch {
        case e: Throwable =>
          throw new Exception("request.readTimeout must be a Number", e)
      }

      val readTimeout = readTimeoutValue.evaluate.toInt
      if (readTimeout < 0) {
        throw new Exception("request.readTimeout must be > 0")
      }
      if (readTimeout > 0) {
        httpRequest = httpRequest.option(HttpOptions.readTimeout(readTimeout))
      }

      // The request is sent here, and only here. Connection or timeout failures throw into the
      // catch, while a non-success status still comes back as a normal response carrying its code.
      val httpRequestResult = httpRequest.asString

      responseKeys = responseKeys :+ KeyValuePair(KeyValue("raw"), StringValue(httpRequestResult.body))

      var headersSeq = Seq[KeyValuePair]()
      // A header with several values yields one pair per value, so two values for the same name
      // become two pairs with the same key.
      httpRequestResult.headers.foreach(header => {
        header._2.foreach((headerValue) => {
          headersSeq = headersSeq :+ KeyValuePair(KeyValue(header._1), StringValue(headerValue))
        })
      })

      val responseHeadersObjectValue = ObjectValue(headersSeq, UnknownLocationCapable)

      var cookiesSeq = Seq[KeyValuePair]()
      // Null name, value, domain, comment or path fields are left out, but maxAge, httpOnly and
      // secure are always added. Each cookie object is keyed by its cookie name.
      httpRequestResult.cookies.foreach((cookie) => {
        var cookieObjectSeq = Seq[KeyValuePair]()
        if (cookie.getName() != null) {
          cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("name"), StringValue(cookie.getName()))
        }
        if (cookie.getValue() != null) {
          cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("value"), StringValue(cookie.getValue()))
        }
        if (cookie.getDomain() != null) {
          cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("domain"), StringValue(cookie.getDomain()))
        }
        if (cookie.getComment() != null) {
          cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("comment"), StringValue(cookie.getComment()))
        }
        if (cookie.getPath() != null) {
          cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("path"), StringValue(cookie.getPath()))
        }
        cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("maxAge"), NumberValue(Number(cookie.getMaxAge())))
        cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("httpOnly"), BooleanValue(cookie.isHttpOnly()))
        cookieObjectSeq = cookieObjectSeq :+ KeyValuePair(KeyValue("secure"), BooleanValue(cookie.getSecure()))
        cookiesSeq = cookiesSeq :+ KeyValuePair(KeyValue(cookie.getName()), ObjectValue(cookieObjectSeq, UnknownLocationCapable))
      })

      val responseCookiesObjectValue = ObjectValue(cookiesSeq, UnknownLocationCapable)

      // Reports the URL stored on the built request, not a redirect target. The location key
      // appears only when the response has one.
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("url"), StringValue(httpRequest.url))
      if (httpRequestResult.location.isDefined) {
        responseKeys = responseKeys :+ KeyValuePair(KeyValue("location"), StringValue(httpRequestResult.location.get))
      }
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("status"), NumberValue(Number(httpRequestResult.code)))
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("statusText"), StringValue(httpRequestResult.statusLine))
      if (httpRequestResult.contentType.isDefined) {
        responseKeys = responseKeys :+ KeyValuePair(KeyValue("contentType"), StringValue(httpRequestResult.contentType.get))
      }
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("headers"), responseHeadersObjectValue)
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("cookies"), responseCookiesObjectValue)

      var sentHeadersSeq = Seq[KeyValuePair]()
      // Read from the final request value, so it reflects what the builder holds after all options
      // rather than the input headers object.
      httpRequest.headers.foreach(header => {
        sentHeadersSeq = sentHeadersSeq :+ KeyValuePair(KeyValue(header._1), StringValue(header._2))
      })

      //The real sent headers
      val sentHeadersObjectValue = ObjectValue(sentHeadersSeq, UnknownLocationCapable)

      responseKeys = responseKeys :+ KeyValuePair(KeyValue("sentHeaders"), sentHeadersObjectValue)

      // Reached only when nothing above threw, so err false always marks a completed request.
      responseKeys = responseKeys :+ KeyValuePair(KeyValue("err"), BooleanValue(false))
    } catch {
      case e: Throwable =>
        // Appended after whatever keys were collected before the failure. message carries the
        // wrapper text, such as "request.readTimeout must be a Number", or the underlying
        // exception's own message.
        responseKeys = responseKeys :+ KeyValuePair(KeyValue("err"), BooleanValue(true))
        responseKeys = responseKeys :+ KeyValuePair(KeyValue("message"), StringValue(e.getMessage()))
    }

    ObjectValue(
      responseKeys
      ,
      UnknownLocationCapable)
  }

  def apply(): Function1Value = {
    // Exposes fun as a function value whose single parameter is named request and declared with
    // ObjectType.
    Function1Value(fun, FunctionParameter("request", ObjectType))
  }

}
