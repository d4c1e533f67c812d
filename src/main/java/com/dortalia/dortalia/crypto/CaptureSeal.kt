/*
 * Encrypts a payload so that only the holder of the matching P-256 private key can read it, using
 * an ephemeral ECDH exchange. The public seal validates the recipient key and draws a fresh
 * keypair and IV, then passes them to the internal seal. That function derives an AES-256-GCM key
 * from the shared secret and both public points, encrypts with the version and item id as
 * authenticated data, and packs the result as base64. fingerprint works separately on the raw SPKI
 * bytes.
 */
package com.dortalia.dortalia.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.io.encoding.Base64
import kotlin.text.Charsets

/**
 * Seal a capture payload to a user's registered capture public key.
 *
 * Wire layout (fixed-width, no delimiters): `base64(0x01 ‖ ephemeralPubSec1(65) ‖ iv(12) ‖ ciphertext‖tag)`
 *   - HKDF-SHA256, `info = "sp-capture-v1" ‖ ephemeralPubSec1 ‖ recipientPubSec1`, 32-byte AES-256-GCM key.
 *   - AAD: `0x01 ‖ UTF-8(itemId)`.
 */
object CaptureSeal {
  /** Thrown when the registered capture public key is not a usable ECDH P-256 key. */
  class InvalidCaptureKeyException(message: String) : Exception(message)

  private const val SEAL_VERSION: Byte = 1
  private const val INFO_LABEL = "sp-capture-v1"
  private const val IV_BYTES = 12
  private const val TAG_BITS = 128
  private const val COORDINATE_BYTES = 32

  /**
   * One generator is shared by every seal, for both ephemeral keys and IVs.
   */
  private val random = SecureRandom()

  /**
   * Seal [plaintext] for [itemId] to [publicKeySpkiBase64]. Generates a fresh single-use P-256
   * ephemeral keypair and a fresh IV per seal, so two seals of the same input never share a ciphertext.
   */
  fun seal(publicKeySpkiBase64: String, itemId: String, plaintext: ByteArray): String {
    // Parsed first, so an unusable key throws before any ephemeral key material is generated.
    val userKey = parsePublicKey(publicKeySpkiBase64)
    val ephemeralKeyPair = KeyPairGenerator.getInstance("EC").apply {
      initialize(ECGenParameterSpec("secp256r1"), random)
    }.generateKeyPair()
    val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
    return seal(
      userKey = userKey,
      ephemeralPrivate = ephemeralKeyPair.private,
      ephemeralPoint = sec1(ephemeralKeyPair.public as ECPublicKey),
      iv = iv,
      itemId = itemId,
      plaintext = plaintext,
    )
  }

  /**
   * Deterministic seal with an injected ephemeral keypair + IV. Keep it in lockstep with [seal].
   */
  internal fun seal(
    userKey: ECPublicKey,
    ephemeralPrivate: PrivateKey,
    ephemeralPoint: ByteArray,
    iv: ByteArray,
    itemId: String,
    plaintext: ByteArray,
  ): String {
    val recipientPoint = sec1(userKey)
    val sharedSecret = KeyAgreement.getInstance("ECDH").run {
      init(ephemeralPrivate)
      // Two-party ECDH needs a single phase, hence lastPhase is true.
      doPhase(userKey, true)
      generateSecret()
    }

    // Mixing both points into info makes the derived key differ for any other recipient or
    // ephemeral key.
    val info = INFO_LABEL.toByteArray(Charsets.UTF_8) + ephemeralPoint + recipientPoint
    val key = hkdf(sharedSecret, info)

    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
      // A decryptor must supply the same version byte and item id or the tag check fails, so a
      // sealed payload cannot be accepted under a different item id.
      updateAAD(byteArrayOf(SEAL_VERSION) + itemId.toByteArray(Charsets.UTF_8))
    }
    val ciphertextAndTag = cipher.doFinal(plaintext) // JCA appends the GCM tag to ciphertext
    // The output is 1 + 65 + 12 + plaintext + 16 tag bytes; a 10-byte plaintext gives 104 bytes,
    // which is 140 base64 characters.
    return Base64.encode(byteArrayOf(SEAL_VERSION) + ephemeralPoint + iv + ciphertextAndTag)
  }

  /** URL-safe base64(SHA-256(spki)) without padding — the out-of-band verification shown under the key. */
  fun fingerprint(publicKeySpkiBase64: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(Base64.decode(publicKeySpkiBase64))
    // The 32-byte digest encodes to 44 characters ending in one '=', so 43 remain.
    return Base64.UrlSafe.encode(digest).trimEnd('=')
  }

  internal fun parsePublicKey(publicKeySpkiBase64: String): ECPublicKey {
    val key = try {
      // Both base64 and key-spec failures end up as InvalidCaptureKeyException.
      KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKeySpkiBase64)))
    } catch (e: Exception) {
      throw InvalidCaptureKeyException("Not a valid SPKI public key")
    }
    // Rejects non-EC keys and EC keys whose field is not 256 bits wide.
    if (key !is ECPublicKey || key.params.curve.field.fieldSize != 256) {
      throw InvalidCaptureKeyException("Capture key must be an ECDH P-256 key")
    }
    return key
  }

  /** Uncompressed SEC1 point: `0x04 ‖ X(32) ‖ Y(32)`. */
  internal fun sec1(key: ECPublicKey): ByteArray =
    byteArrayOf(0x04) + fixedLength(key.w.affineX) + fixedLength(key.w.affineY)

  internal fun fixedLength(value: BigInteger): ByteArray {
    // toByteArray is big-endian two's complement, so a coordinate with its top bit set gains a
    // leading zero byte (33 bytes), and a small coordinate comes out shorter.
    val bytes = value.toByteArray()
    return when {
      bytes.size == COORDINATE_BYTES -> bytes
      // Keeps the last 32 bytes, dropping the sign byte.
      bytes.size > COORDINATE_BYTES -> bytes.copyOfRange(bytes.size - COORDINATE_BYTES, bytes.size)
      else -> ByteArray(COORDINATE_BYTES - bytes.size) + bytes
    }
  }

  /** Single-block RFC 5869 HKDF-SHA256 (L = 32). */
  private fun hkdf(sharedSecret: ByteArray, info: ByteArray): ByteArray {
    val hmac = { key: ByteArray -> Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) } }
    // HKDF extract step: the PRK is HMAC over the shared secret, keyed with the zero salt.
    val prk = hmac(ByteArray(COORDINATE_BYTES)).doFinal(sharedSecret) // salt omitted => 32 zero bytes
    return hmac(prk).apply {
      update(info)
      // HKDF expand with one block, T(1) = HMAC(PRK, info ‖ 0x01), which yields exactly the 32
      // bytes AES-256 needs.
      update(1.toByte())
    }.doFinal()
  }
}
