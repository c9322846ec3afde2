/*
 * Lays out the documents tab: a KYC banner above three document rows for ID front, ID back and
 * selfie. Each row shows the locally held value when one is set, otherwise the aspirant's stored
 * URL, along with the matching KYC image from state. Both ID rows share one scan launcher and
 * record which side is wanted in scanTarget first, while the selfie row only sets captureTarget.
 */
package com.calrobex.uchaguzi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrobex.uchaguzi.UiState
import com.calrobex.uchaguzi.data.Aspirant

/**
 * KYC banner plus document rows for ID front, ID back and selfie.
 */
@Composable
internal fun CampaignTabDocuments(
    state: UiState,
    aspirant: Aspirant,
    launchIdScan: () -> Unit,
    idFront: MutableState<String?>,
    scanTarget: MutableState<String>,
    idBack: MutableState<String?>,
    selfie: MutableState<String?>,
    captureTarget: MutableState<String?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        KycBanner(state)
        // If idFront holds a value it is shown instead of aspirant.idFrontUrl; it falls back only
        // when null. A null kyc or images gives a null third argument.
        DocRow(
            "ID — front", idFront.value ?: aspirant.idFrontUrl, state.kyc?.images?.idFront,
            remember(launchIdScan) { { scanTarget.value = "id_front"; launchIdScan() } },
        )
        DocRow(
            "ID — back", idBack.value ?: aspirant.idBackUrl, state.kyc?.images?.idBack,
            remember(launchIdScan) { { scanTarget.value = "id_back"; launchIdScan() } },
        )
        DocRow(
            "Selfie", selfie.value ?: aspirant.selfieUrl, state.kyc?.images?.selfie,
            remember { { captureTarget.value = "selfie" } },
        )
    }
}
