package com.pelnobex.campusm.universalApp

/** The organisations the server offers, or why it offers none. */
data class MinionOrgResponse(val results: List<MinionOrg> = emptyList(), val failureReason: String? = null)
