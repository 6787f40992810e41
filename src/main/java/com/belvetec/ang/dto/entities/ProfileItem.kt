/*
 * Plain records for one server parsed from a share link and for one subscription URL.
 */
package com.belvetec.ang.dto.entities

data class ProfileItem(val type: String, val remarks: String, val host: String?, val port: Int, val link: String, val subscriptionId: String = "")

data class SubscriptionItem(val id: String, val remarks: String, val url: String)
