package com.calrobex.uchaguzi.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * CAMPAIGN shows as "My bio". Entry order fixes each tab's ordinal.
 */
private enum class Tab(val label: String, val icon: ImageVector) {
    OVERVIEW("Overview", Icons.Filled.Home),
    DONATIONS("Donations", Icons.Filled.List),
    CAMPAIGN("My bio", Icons.Filled.AccountBox),
}
