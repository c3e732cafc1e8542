// Stand-in for the LINE SDK's login scopes (not served by a registry here).
package com.linecorp.linesdk

class Scope private constructor(val code: String) {
    companion object {
        @JvmField
        val PROFILE = Scope("profile")

        @JvmField
        val OPENID_CONNECT = Scope("openid")
    }
}

class LineIdToken(val rawString: String)
