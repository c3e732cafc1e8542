package com.ae.portal.viewmodel

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor() : ViewModel() {

    /** The cookie, for the home URL, that registers the agent id with the portal. */
    fun getRegisterAgentCookie(agentId: String) = "agentId=$agentId"

    fun getRegisterUAgentCookie(uagentId: String) = "uagentId=$uagentId"
}
