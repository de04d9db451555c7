package com.pelnobex.campusm.universalApp

/** An organisation the app can serve: its code and mobile password, its name, its server and icon. */
data class MinionOrg(val orgCode: String, val password: String, val name: String, val dcUrl: String, val appIcon: String?)
