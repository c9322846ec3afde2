/*
 * A no-argument click callback that asks the view model to delete the captured banner by id.
 */
package com.calrobex.uchaguzi.ui.screens

import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.BannerItem

internal class DeleteBannerClick(
    private val vm: AppViewModel,
    private val banner: BannerItem
) : () -> Unit {
    override fun invoke() {
        vm.deleteBanner(banner.id)
    }
}
