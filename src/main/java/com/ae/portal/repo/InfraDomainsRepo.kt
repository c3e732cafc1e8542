/*
 * Fetches the named domain list. Any exception becomes a Failure carrying its message, empty when
 * null, so callers handle results and never catch.
 */
package com.ae.portal.repo

import com.ae.portal.datamodel.DispatchDomainData
import com.ae.portal.remote.AppConfigService

class InfraDomainsRepo(private val service: AppConfigService) {

    sealed class Result {
        data class Success(val domainsInfo: DispatchDomainData) : Result()
        data class Failure(val errorMsg: String) : Result()
    }

    suspend fun getDomainList(name: String): Result = try {
        Result.Success(service.getDomainList(name))
    } catch (e: Exception) {
        Result.Failure(e.message ?: "")
    }
}
