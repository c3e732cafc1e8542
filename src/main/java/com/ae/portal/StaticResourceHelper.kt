package com.ae.portal

import java.io.File
import java.util.Collections

/**
 * The local copy of the static resources (ec.zip's files) under the app's files folder, and the
 * names that it holds, relative to that folder.
 */
object StaticResourceHelper {

    private lateinit var root: File

    val documents: MutableSet<String> = Collections.synchronizedSet(HashSet())

    @JvmStatic
    fun init() {
        root = File(AeApplication.instance().filesDir, "ec")
        root.mkdirs()
        documents.clear()
        root.walkTopDown().filter { it.isFile }.forEach { documents.add(it.relativeTo(root).path) }
    }

    fun getDocumentFile(name: String): File = File(root, name).also { it.parentFile?.mkdirs() }

    fun putDocument(name: String) {
        documents.add(name)
    }
}
