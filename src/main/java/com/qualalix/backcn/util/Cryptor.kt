package com.qualalix.backcn.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The API protocol's encryption: each reply body is the UTF-8 JSON encrypted with AES/CBC/PKCS5Padding
 * and sent as Base64 text.
 */
object Cryptor {

    private const val KEY = "BackCN-API-Key16"

    private const val IV = "BackCN-API-IV-16"

    fun decrypt(content: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key and IV are 16-character strings, so they yield 16 bytes each, giving AES-128.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
        // A malformed Base64 text throws IllegalArgumentException, and a wrong key or broken
        // padding makes doFinal throw.
        return String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
