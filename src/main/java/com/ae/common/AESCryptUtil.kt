/*
 * Turns a text message and a passphrase into Base64 ciphertext and back, using AES in CBC mode
 * with PKCS5 padding. The public encrypt and decrypt methods get a key from generateKey, convert
 * between text and UTF-8 bytes, and pass the bytes to the private cipher helpers together with the
 * shared IV_BYTES array. Because the key and the IV depend only on the passphrase and the
 * constants, equal inputs give equal ciphertext, and decrypt only recovers the text under the
 * passphrase that encrypted it.
 */
package com.ae.common

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESCryptUtil {

    private const val CIPHER = "AES"
    private const val CHARSET = "UTF-8"
    private const val HASH_ALGORITHM = "SHA-256"
    private const val AES_MODE = "AES/CBC/PKCS5Padding"

    /**
     * A single 16-byte IV, the AES block size, is shared by both directions, so a round trip works
     * only if encrypt and decrypt pass this same array.
     */
    private val IV_BYTES = byteArrayOf(
        0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
        0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0
    )

    /**
     * 解密
     */
    fun decrypt(encodeStr: String, key: String): String {
        try {
            val aesKey: SecretKeySpec = generateKey(key)
            // The NO_WRAP flag here matches the one encrypt uses to produce the string, so its
            // output decodes unchanged.
            val encryptionData: ByteArray = Base64.decode(encodeStr, Base64.NO_WRAP)
            val decrypt: ByteArray = decrypt(aesKey, IV_BYTES, encryptionData)
            return String(decrypt, Charset.forName(CHARSET))
        } catch (e: UnsupportedEncodingException) {
            throw GeneralSecurityException(e)
        }
    }

    /**
     * 加密
     */
    fun encrypt(message: String, key: String): String {
        try {
            val aesKey: SecretKeySpec = generateKey(key)
            val plainData: ByteArray = message.toByteArray(Charset.forName(CHARSET))
            val cipherText: ByteArray = encrypt(aesKey, IV_BYTES, plainData)
            return Base64.encodeToString(cipherText, Base64.NO_WRAP)
        } catch (e: UnsupportedEncodingException) {
            throw GeneralSecurityException(e)
        }
    }

    /**
     * 生成秘密密钥
     */
    fun generateKey(key: String): SecretKeySpec {
        // SHA-256 always yields a 32-byte digest, so a passphrase of any length becomes a 256-bit
        // AES key.
        val digester: MessageDigest = MessageDigest.getInstance(HASH_ALGORITHM)
        val bytes: ByteArray = key.toByteArray(Charset.forName(CHARSET))
        digester.update(bytes, 0, bytes.size)
        return SecretKeySpec(digester.digest(), CIPHER)
    }

    /**
     * A new Cipher is created for each call, so these helpers keep no state between calls. PKCS5
     * padding rounds the output up to a multiple of 16 bytes: a 5-byte message becomes 16 bytes
     * and a 16-byte message becomes 32.
     */
    private fun encrypt(key: SecretKeySpec, iv: ByteArray, data: ByteArray): ByteArray {
        val cipher: Cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    private fun decrypt(key: SecretKeySpec, iv: ByteArray, data: ByteArray): ByteArray {
        val cipher: Cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
