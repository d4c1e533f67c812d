/*
 * Decrypts the body of an encrypted sync file (prefix flag E) with the user's encryption password.
 *
 * Format: base64( salt(16) ‖ iv(12) ‖ AES-256-GCM ciphertext‖tag(16) ), where the key is
 * PBKDF2-HMAC-SHA256(password, salt, 100000 iterations, 256 bits) and there is no associated data.
 * The plaintext is the UTF-8 text that follows the prefix in a plain file (still base64 of gzip
 * when the C flag is set too).
 */
package com.dortalia.dortalia.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64

class OpPayloadDecryptor(private val password: String) {
    /** The plaintext, or null when the data is malformed or the password is wrong. */
    fun decrypt(data: String): String? =
        try {
            val bytes = Base64.decode(data.trim())
            val salt = bytes.copyOfRange(0, SALT_BYTES)
            val iv = bytes.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_BITS, iv))
            String(cipher.doFinal(bytes, SALT_BYTES + IV_BYTES, bytes.size - SALT_BYTES - IV_BYTES), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }

    companion object {
        const val SALT_BYTES = 16
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val ITERATIONS = 100_000

        fun deriveKey(password: String, salt: ByteArray): SecretKeySpec {
            val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(raw, "AES")
        }
    }
}
