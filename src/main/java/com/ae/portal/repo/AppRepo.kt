package com.ae.portal.repo

import com.ae.portal.AppConfig
import com.ae.portal.datamodel.FunctionMenuData
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * App-wide state filled from the config (appH5.json) and the domain list. Config keys:
 * "domain" (home URL), "functionMenu" ([{"type","url"}]), "isShowInfo" (debug line picker),
 * "demoGames" ([{"lanuchUrl"}]), "android" ({"min","version"}, read by LandingViewModel).
 */
object AppRepo {

    var domainUrl = ""

    val functionMenuList = mutableListOf<FunctionMenuData>()

    val dispatchDomainList = mutableListOf<String>()

    var isShowInfo = false

    // Appended to a domain, then a timestamp, to time it and check it
    const val checkUrlPath = "/?check="

    var useECResource = false

    var firstDispatchDomain = ""
        private set

    var infraFastestDomain = ""
        private set

    var useInfraDispatchDomain = false
        private set

    fun setFirstDispatchDomain(domain: String) {
        firstDispatchDomain = domain
    }

    fun setInfraFastestDomain(domain: String) {
        infraFastestDomain = domain
    }

    fun setUseInfraDispatchDomain(use: Boolean) {
        useInfraDispatchDomain = use
    }

    /**
     * Takes the config's values. Without the fastest dispatch domain (infraDone false) the
     * config's "domain" becomes the home URL, and a config without one is rejected.
     */
    fun processJson(config: JsonObject, infraDone: Boolean): Boolean {
        if (!infraDone) {
            val domain = config["domain"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            if (domain.isEmpty()) return false
            domainUrl = domain
        }
        isShowInfo = config["isShowInfo"]?.asBoolean ?: false
        functionMenuList.clear()
        config["functionMenu"]?.let {
            functionMenuList.addAll(Gson().fromJson(it, Array<FunctionMenuData>::class.java))
        }
        AppConfig.getInstance().clear()
        config["demoGames"]?.let { AppConfig.getInstance().demoGameList.addAll(it.asJsonArray) }
        return true
    }
}
