/*
 * Chooses the host list for downloading configuration from the build's product code and sets the
 * base URL to the first host plus the product code and "prod/". setAndPutLast rebuilds the list,
 * moves one entry last and swaps in that entry's host, keeping the path.
 */
package com.ae.network.urlprovider

import com.ae.common.dependencyinjection.app.AppScope
import com.ae.portal.BuildConfig
import java.net.URL
import javax.inject.Inject

@AppScope
class ConfigUrlProvider @Inject constructor() : BaseUrlProvider() {

    private val customList =
        listOf(
            "ta9", "u15", "u13", "u11", "vd5", "v02", "h03", "u21", "u20",
            "vh5", "vd8", "p12", "p21", "u17", "vi3", "u18",
            "u23", "tc6", "v65", "u26", "v33", "ve9",
            "va7", "d06", "ve3", "v91", "ve7", "vm7",
            "vg7", "vi9", "vf7", "vf0", "vh7", "va2",
            "vl6", "v10", "vk6", "vk7", "vn3", "vn1",
            "vm2", "vq6", "u31", "u27", "u22", "vr3",
            "wp3", "u35", "au1", "h13", "e09", "c05",
            "x09", "vr8", "h15", "p42", "d09",
        )

    private val customList2 = listOf("vr8",)
    private val confProds = when {
        BuildConfig.Product in customList -> listOf("https://app-download.first.example/")
        BuildConfig.Product in customList2 -> listOf("https://app-download.second.example/")
        else -> listOf("https://app-download.third.example/")
    }

    private val configUat = "https://app-download.uat.example/"

    init {
        urlList.addAll(confProds)
        // For product code "abc" this yields the first host followed by "abcprod/".
        baseUrl = urlList.first() + "${BuildConfig.Product}prod/"
    }

    fun setAndPutLast(index: Int) {
        if (index < urlList.size) {
            // Rebuilt from confProds each time, so index follows the original order and repeated
            // calls keep the same size.
            urlList.clear()
            urlList.addAll(confProds)
            urlList.add(urlList.removeAt(index))
            baseUrl = baseUrl.replace(
                URL(baseUrl).host, URL(urlList.last()).host
            )
        }
    }
}
