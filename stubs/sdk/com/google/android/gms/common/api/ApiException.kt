// Stand-in for Google Play services' ApiException (Play services are not on these machines).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String) : Exception("$statusCode: $message")
