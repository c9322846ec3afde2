/*
 * Holds the selfie and the front and back ID images; each defaults to an empty KycImage(), so a
 * missing JSON key still decodes.
 */
package com.calrobex.uchaguzi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KycImages(
    val selfie: KycImage = KycImage(),
    @SerialName("id_front") val idFront: KycImage = KycImage(),
    @SerialName("id_back") val idBack: KycImage = KycImage()
)
