/*
 * Unpacks a zip archive into paths resolved by StaticResourceHelper.getDocumentFile and registers
 * each extracted file through putDocument. Entries with absolute paths or ".." segments are
 * skipped. The archive is deleted only after every entry is handled. The result is "" on success,
 * or the exception's message.
 */
package com.ae.portal.service

import com.ae.portal.StaticResourceHelper
import com.ae.portal.Utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * For example, "/a", "\\a" and "a/../b" are rejected, while "a/b.txt" is accepted.
 */
private fun isRelativeEntryName(name: String): Boolean {
    if (name.startsWith("/") || name.startsWith("\\")) {
        return false
    }
    return name.split('/', '\\').none { it == ".." }
}

suspend fun extractZipAsync(zipFile: File): String {
    try {
        val fileInputStream = FileInputStream(zipFile)

        val errorMessage = ""
        val zipInputStream = ZipInputStream(fileInputStream)

        zipInputStream.use {
            do {
                val zipEntry = zipInputStream.nextEntry ?: break

                val filename = zipEntry.name
                if (!isRelativeEntryName(filename)) {
                    continue
                }
                val file = StaticResourceHelper.getDocumentFile(filename)

                // An old file is removed so the entry is rewritten from scratch. File.delete fails
                // on a directory that still has contents.
                if (file.exists()) {
                    file.delete()
                }

                // Directory entries only create folders and are never passed to putDocument.
                if (zipEntry.isDirectory) {
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    continue
                }

                FileOutputStream(file).apply {
                    // This copies from the stream positioned at the current entry.
                    Utils.copyFile(zipInputStream, this)
                    close()
                }

                StaticResourceHelper.putDocument(zipEntry.name)
            } while (true)
        }

        // When an exception is thrown, this is skipped and the archive stays on disk.
        if (zipFile.exists()) {
            zipFile.delete()
        }

        // An empty string means success; an exception without a message returns its class name.
        return errorMessage

    } catch (e: Exception) {
        val errorMessage = e.message
        if (errorMessage.isNullOrEmpty()) {
            return e.toString()
        }
        return errorMessage
    }
}
