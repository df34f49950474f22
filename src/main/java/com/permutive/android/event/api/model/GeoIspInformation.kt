package com.permutive.android.event.api.model

/**
 * Country, ISP and autonomous system number of the device's IP address.
 */
data class GeoIspInformation(
    val country: String?,
    val isp: String?,
    val asn: Int?
)
