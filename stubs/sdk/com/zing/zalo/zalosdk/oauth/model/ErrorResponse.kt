// Stand-in for the Zalo SDK's error model (not served by a registry here).
package com.zing.zalo.zalosdk.oauth.model

class ErrorResponse(val errorCode: Int, val errorMsg: String)
