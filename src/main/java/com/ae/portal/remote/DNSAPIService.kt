package com.ae.portal.remote

import com.ae.portal.datamodel.CloudFlareDNSData
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface DNSAPIService {

    /** DNS-over-HTTPS JSON lookup of the A records of name. */
    @GET("dns-query")
    suspend fun getDNSResult(
        @Query("name") name: String,
        @Query("type") type: String = "A",
        @Header("accept") accept: String = "application/dns-json",
    ): CloudFlareDNSData
}
