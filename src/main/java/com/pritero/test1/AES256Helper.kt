/*
 * Encrypts a file's bytes with AES-256 in CBC mode under a key derived from a hex token, and
 * decrypts such files back to bytes. Both public methods derive the same 32-byte key from the
 * token, so decryption needs the token used for encryption. The output file holds a random 16-byte
 * IV followed by the ciphertext, and decryption splits the file at that offset.
 */
package com.pritero.test1

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object AES256Helper {
    // hex token -> derive 32-byte AES key using HKDF-SHA256 (info = "qdb-aes")
    private fun hkdfFromToken(tokenHex: String, info: String = "qdb-aes", len: Int = 32): ByteArray {
        val ikm = hexToBytes(tokenHex)
        val mac = Mac.getInstance("HmacSHA256")
        // HKDF-Extract (salt = zeros)
        val salt = ByteArray(32) { 0.toByte() }
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)

        // HKDF-Expand
        var t = byteArrayOf()
        val okm = ByteArray(len)
        var generated = 0
        var i = 1
        // Each round feeds the previous block t, then info, then a one-byte counter starting at 1
        // into HMAC keyed with prk; with len 32 a single 32-byte HMAC block fills okm in one
        // round.
        while (generated < len) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(info.toByteArray(Charsets.UTF_8))
            mac.update(i.toByte())
            t = mac.doFinal()
            val toCopy = minOf(len - generated, t.size)
            System.arraycopy(t, 0, okm, generated, toCopy)
            generated += toCopy
            i++
        }
        return okm
    }

    fun encryptFileWithToken(inFile: File, outFile: File, token: String) {
        val key = hkdfFromToken(token)
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val skeySpec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(iv))
        val plain = inFile.readBytes()
        val encrypted = cipher.doFinal(plain)
        // The IV is stored unencrypted in front so that decryptFileWithToken can read it back from
        // the first 16 bytes.
        val out = iv + encrypted
        outFile.writeBytes(out)
    }

    fun decryptFileWithToken(inFile: File, token: String): ByteArray {
        val key = hkdfFromToken(token)
        val all = inFile.readBytes()
        require(all.size >= 16) { "cipher too short" }
        val iv = all.copyOfRange(0, 16)
        val cipherText = all.copyOfRange(16, all.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val skeySpec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(iv))
        return cipher.doFinal(cipherText)
    }

    // hex helper
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        val len = clean.length
        val out = ByteArray(len / 2)
        var i = 0
        // Each pair of hex digits becomes one byte: for example, "1f" gives high 1 and low 15, so
        // (1 shl 4) + 15 = 31.
        while (i < len) {
            val high = Character.digit(clean[i], 16)
            val low = Character.digit(clean[i + 1], 16)
            out[i / 2] = ((high shl 4) + low).toByte()
            i += 2
        }
        return out
    }
}
