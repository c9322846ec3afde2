/*
 * Exposes sign-out as a suspending extension that only calls doSignOut.
 */
package com.calrobex.uchaguzi

suspend fun AppViewModel.signOut() {
    doSignOut()
}
