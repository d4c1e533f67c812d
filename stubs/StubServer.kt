/*
 * STAND-IN, not the real service: a small local replacement for the sync and capture server,
 * on the JDK's HTTP server, started by the tests and by the README's start command.
 *
 *  - GET  /api/sync/file       serves [syncFile] to "Authorization: Bearer <token>", 401 otherwise.
 *  - POST /api/capture/items   takes {id, fingerprint, ciphertext}: 401 for a wrong token, 404 for
 *    a fingerprint that isn't its key's, 400 when the seal doesn't open; otherwise it opens the seal
 *    with its P-256 private key (ECDH, HKDF-SHA256 with a zero salt and info "sp-capture-v1" ‖
 *    ephemeral point ‖ its own point, AES-256-GCM with 0x01 ‖ id as associated data), stores the
 *    plaintext under [items] and answers 201. While [unavailable] is set it answers 503.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class StubServer(private val token: String, port: Int = 0) : AutoCloseable {
    @Volatile var syncFile: String = ""
    @Volatile var unavailable: Boolean = false
    val items = ConcurrentHashMap<String, JSONObject>()

    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = keyPair.public as ECPublicKey
    val publicKeySpki: String = Base64.getEncoder().encodeToString(publicKey.encoded)
    private val fingerprint = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(publicKey.encoded))

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/api/sync/file") { ex -> handle(ex) { if (ex.requestMethod == "GET") 200 to syncFile else 405 to "" } }
        createContext("/api/capture/items") { ex -> handle(ex) { capture(ex) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange, answer: () -> Pair<Int, String>) {
        val (status, body) = when {
            unavailable -> 503 to ""
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to ""
            else -> try { answer() } catch (e: Exception) { 400 to "" }
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun capture(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestMethod != "POST") return 405 to ""
        val request = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (request.getString("fingerprint") != fingerprint) return 404 to ""
        val id = request.getString("id")
        items[id] = JSONObject(String(open(id, Base64.getDecoder().decode(request.getString("ciphertext"))), Charsets.UTF_8))
        return 201 to JSONObject().put("id", id).toString()
    }

    private fun open(id: String, sealed: ByteArray): ByteArray {
        require(sealed[0] == 1.toByte())
        val ephemeral = sealed.copyOfRange(1, 66)
        val iv = sealed.copyOfRange(66, 78)
        val point = ECPoint(BigInteger(1, ephemeral.copyOfRange(1, 33)), BigInteger(1, ephemeral.copyOfRange(33, 65)))
        val ephemeralKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, publicKey.params))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(keyPair.private)
            doPhase(ephemeralKey, true)
            generateSecret()
        }
        val info = "sp-capture-v1".toByteArray() + ephemeral + sec1(publicKey)
        val prk = hmac(ByteArray(32), secret)
        val key = hmac(prk, info + byteArrayOf(1))
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(byteArrayOf(1) + id.toByteArray())
            doFinal(sealed, 78, sealed.size - 78)
        }
    }

    private fun sec1(key: ECPublicKey): ByteArray =
        byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)

    private fun fixed(v: BigInteger): ByteArray = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    override fun close() = server.stop(0)
}
