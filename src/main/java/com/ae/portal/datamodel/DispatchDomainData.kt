/*
 * Gson model that maps snake_case keys to API and URL string lists. proxyList is typed Any, so it
 * holds whatever JSON shape arrives.
 */
package com.ae.portal.datamodel

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DispatchDomainData(
    @SerializedName("api_list")
    val apiList: List<String>,
    @SerializedName("proxy_list")
    val proxyList: Any,
    @SerializedName("url_list")
    val urlList: List<String>
):Serializable
