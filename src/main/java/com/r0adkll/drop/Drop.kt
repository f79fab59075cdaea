/*
 * Computes a file's SHA-256 as lowercase hex, reading 64 KiB chunks so the whole file never sits
 * in memory.
 */
package com.r0adkll.drop

import java.io.File
import java.security.MessageDigest

private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        var read: Int
        while (input.read(buffer).also { read = it } >= 0) {
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
