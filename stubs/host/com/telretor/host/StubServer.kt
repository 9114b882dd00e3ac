// Stand-in for the servers the app reaches and that can't be had here: the update CDN
// (cdn.updates.example), the media CDN (media.cdn.example) and the chat backend
// (api.chat.example). One HTTPS server on 127.0.0.1, with the JDK alone; stubs/hosts points the
// three names at it and the build makes its key and the trust store (pom.xml).
package com.telretor.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor(val files: File) {
  private class Turn(val conversationId: String) {
    var reply: JSONObject? = null
    var withdrawn = false
  }

  private class Lock(val token: String, val conversationId: String) {
    val events = JSONArray()
  }

  /** Bearer tokens the run registered, by conversation. */
  private val conversationTokens = mutableMapOf<String, String>()
  /** Each conversation's messages in order, users' turns and assistants' replies alike. */
  private val messages = mutableMapOf<String, MutableList<JSONObject>>()
  private val turns = mutableMapOf<String, Turn>()
  private val locks = mutableMapOf<String, Lock>()
  private var nextMessage = 1

  /** A new run starts with no files and no chat state. */
  @Synchronized
  fun reset() {
    files.deleteRecursively()
    files.mkdirs()
    conversationTokens.clear()
    messages.clear()
    turns.clear()
    locks.clear()
  }

  private fun handle(exchange: HttpExchange) {
    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    val path = exchange.requestURI.path
    val (status, body) = synchronized(this) {
      runCatching {
        when (host) {
          "cdn.updates.example", "media.cdn.example" -> file(host, path)
          else -> chat(exchange.requestMethod, path, bearer(exchange), read(exchange))
        }
      }.getOrElse { 400 to JSONObject().put("error", it.message).toString().toByteArray() }
    }
    exchange.responseHeaders.add("Content-Type", if (body.firstOrNull() == '{'.code.toByte()) "application/json" else "application/octet-stream")
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    exchange.close()
  }

  /** The CDNs serve the files the run put under files/<host>/, the query left aside. */
  private fun file(host: String, path: String): Pair<Int, ByteArray> {
    val root = File(files, host).canonicalFile
    val file = File(root, path).canonicalFile
    if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return 404 to ByteArray(0)
    return 200 to file.readBytes()
  }

  private fun chat(method: String, path: String, token: String?, input: JSONObject): Pair<Int, ByteArray> {
    val parts = path.trim('/').split('/')
    val answer: Pair<Int, JSONObject> = when {
      // The run's own routes: what the app's users and the backend's characters would do.
      method == "POST" && parts == listOf("stub", "conversations") -> {
        conversationTokens[input.getString("conversationId")] = input.getString("accessToken")
        200 to JSONObject()
      }
      method == "POST" && parts.size == 5 && parts[0] == "stub" && parts[3] == "turns" -> {
        val conversation = parts[2]
        val turnId = parts[4]
        turns.getOrPut(turnId) { Turn(conversation) }
        post(conversation, JSONObject().put("id", turnId).put("role", "user").put("text", input.optString("text")))
        200 to JSONObject()
      }
      method == "POST" && parts.size == 6 && parts[0] == "stub" && parts[5] == "reply" -> {
        val turn = turns[parts[4]] ?: return 404 to ByteArray(0)
        val reply = post(
          turn.conversationId,
          JSONObject().put("role", "assistant").put("replyToMessageId", parts[4])
            .put("roleName", input.optString("roleName")).put("text", input.optString("text")),
        )
        turn.reply = reply
        200 to reply
      }
      method == "DELETE" && parts.size == 5 && parts[0] == "stub" && parts[3] == "turns" -> {
        turns[parts[4]]?.withdrawn = true
        200 to JSONObject()
      }
      method == "POST" && parts == listOf("stub", "focus-locks") -> {
        locks[input.getString("lockId")] = Lock(input.getString("reportToken"), input.getString("conversationId"))
        200 to JSONObject()
      }
      method == "GET" && parts.size == 4 && parts[0] == "stub" && parts[1] == "focus-locks" ->
        (locks[parts[2]]?.let { 200 to JSONObject().put("items", it.events) } ?: (404 to JSONObject()))
      // The app's routes.
      method == "GET" && parts.size == 6 && parts[0] == "v1" && parts[3] == "turns" && parts[5] == "reply-notice" ->
        authorized(parts[2], token) {
          val turn = turns[parts[4]]?.takeIf { it.conversationId == parts[2] }
          when {
            turn == null -> 404 to JSONObject()
            turn.withdrawn -> 200 to JSONObject().put("status", "stopped")
            turn.reply != null -> 200 to JSONObject().put("status", "ready").put("roleName", turn.reply!!.optString("roleName"))
            else -> 200 to JSONObject().put("status", "waiting")
          }
        }
      method == "GET" && parts.size == 6 && parts[0] == "v1" && parts[3] == "messages" && parts[4] == "after" ->
        authorized(parts[2], token) {
          val all = messages[parts[2]].orEmpty()
          val after = all.indexOfFirst { it.getString("id") == parts[5] }
          200 to JSONObject().put("items", JSONArray(if (after < 0) emptyList() else all.drop(after + 1).take(10)))
        }
      method == "POST" && parts.size == 4 && parts[0] == "v1" && parts[1] == "focus-locks" && parts[3] == "events" -> {
        val lock = locks[parts[2]]
        when {
          lock == null -> 404 to JSONObject()
          token != lock.token -> 401 to JSONObject()
          else -> {
            lock.events.put(input)
            val line = "You opened ${input.getString("packageName")}. Come back to me!"
            val message = post(lock.conversationId, JSONObject().put("role", "assistant").put("text", line))
            200 to JSONObject().put("delivery", "sent").put("line", line).put("messageId", message.getString("id"))
          }
        }
      }
      else -> 404 to JSONObject()
    }
    return answer.first to answer.second.toString().toByteArray()
  }

  private fun authorized(conversationId: String, token: String?, answer: () -> Pair<Int, JSONObject>) =
    if (token == null || conversationTokens[conversationId] != token) 401 to JSONObject() else answer()

  private fun post(conversationId: String, message: JSONObject): JSONObject {
    if (!message.has("id")) message.put("id", "%024x".format(nextMessage++))
    messages.getOrPut(conversationId) { mutableListOf() } += message
    return message
  }

  private fun bearer(exchange: HttpExchange) =
    exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

  private fun read(exchange: HttpExchange): JSONObject {
    val text = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
    return if (text.isBlank()) JSONObject() else JSONObject(text)
  }

  companion object {
    private var running: StubServer? = null

    /** Starts the server once; a run fills files/ with what the CDNs serve. */
    @Synchronized
    fun start(): StubServer = running ?: run {
      val keys = KeyStore.getInstance("PKCS12")
      val password = "changeit".toCharArray()
      FileInputStream(System.getProperty("stub.keystore")).use { keys.load(it, password) }
      val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
      val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
      val stub = StubServer(File(System.getProperty("stub.files", "target/stub-files")).apply { mkdirs() })
      val server = HttpsServer.create(InetSocketAddress("127.0.0.1", System.getProperty("stub.port", "443").toInt()), 0)
      server.httpsConfigurator = HttpsConfigurator(ssl)
      server.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
      server.createContext("/") { stub.handle(it) }
      server.start()
      stub.also { running = it }
    }
  }
}
