/*
 * Holds one immutable snapshot of everything the app's screens draw, with defaults that describe
 * the state before any data arrives: the LOADING screen, null for objects not yet fetched and
 * empty lists.
 */
package com.calrobex.uchaguzi

import com.calrobex.uchaguzi.data.Aspirant
import com.calrobex.uchaguzi.data.Donation
import com.calrobex.uchaguzi.data.GeoCounty
import com.calrobex.uchaguzi.data.Me
import com.calrobex.uchaguzi.data.MyDisbursements
import com.calrobex.uchaguzi.data.MyKyc
import com.calrobex.uchaguzi.data.Party
import com.calrobex.uchaguzi.data.Referral
import com.calrobex.uchaguzi.data.Settings
import com.calrobex.uchaguzi.data.Wallet

data class UiState(
    val screen: Screen = Screen.LOADING,
    val me: Me? = null,
    val wallet: Wallet? = null,
    val donations: List<Donation> = emptyList(),
    val disbursements: MyDisbursements? = null,
    val kyc: MyKyc? = null,
    val settings: Settings? = null,
    val geo: List<GeoCounty> = emptyList(),
    val parties: List<Party> = emptyList(),
    val referrals: List<Referral> = emptyList(),
    val showReferrals: Boolean = false,
    val banners: List<BannerItem> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val toast: String? = null,
    val canBiometric: Boolean = false,
) {
    /**
     * Derived on each read from me rather than stored, so it cannot drift from it; null when me is
     * null or carries no aspirant.
     */
    val aspirant: Aspirant? get() = me?.aspirant
}
