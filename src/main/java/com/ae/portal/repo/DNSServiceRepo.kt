/*
 * Calls the DNS service and returns Success with its data, or NetworkError with the exception's
 * message, empty when there is none.
 */
package com.ae.portal.repo

import com.ae.portal.datamodel.CloudFlareDNSData
import com.ae.portal.remote.DNSAPIService

class DNSServiceRepo(private val service: DNSAPIService) {

    suspend fun getCloudFlareDNSResult(name: String): Result<CloudFlareDNSData> = try {
        Result.Success(service.getDNSResult(name))
    } catch (e: Exception) {
        Result.NetworkError(e.message ?: "")
    }
}
