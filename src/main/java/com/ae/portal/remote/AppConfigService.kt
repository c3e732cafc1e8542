package com.ae.portal.remote

import com.ae.portal.datamodel.DispatchDomainData
import retrofit2.http.GET
import retrofit2.http.Path

interface AppConfigService {

    /** The dispatch domain list, e.g. vl6prod.json on the domain-list host. */
    @GET("{name}")
    suspend fun getDomainList(@Path("name") name: String): DispatchDomainData
}
