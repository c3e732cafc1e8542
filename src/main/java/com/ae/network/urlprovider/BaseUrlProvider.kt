package com.ae.network.urlprovider

import com.ae.network.NetworkBase
import java.net.URL

/**
 * A list of hosts and the base URL in use. changeToNext moves to the next host of urlList and
 * keeps the path of baseUrl.
 */
abstract class BaseUrlProvider : NetworkBase() {

    val urlList: MutableList<String> = mutableListOf()

    var baseUrl: String = ""

    private fun currentIndex(): Int {
        val host = URL(baseUrl).host
        return urlList.indexOfFirst { URL(it).host == host }
    }

    fun hasNext(): Boolean = currentIndex() + 1 < urlList.size

    fun changeToNext() {
        val next = urlList[currentIndex() + 1]
        baseUrl = baseUrl.replace(URL(baseUrl).host, URL(next).host)
    }
}
