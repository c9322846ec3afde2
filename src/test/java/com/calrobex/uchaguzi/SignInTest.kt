package com.calrobex.uchaguzi

import com.calrobex.uchaguzi.data.SessionStore
import com.calrobex.uchaguzi.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun wrongPinShowsTheServersMessageThenSignsIn() {
        server.addAspirant("0711000001", "1234", "Asha Wanjiru")
        waitFor("Sign in")
        signIn("0711000001", "9999")
        // The toast shows the server's own message for the refused PIN.
        waitForToast("Wrong phone or PIN.")
        signIn("0711000001", "1234")
        waitFor("Asha Wanjiru")
    }

    @Test fun oneTimePinLeadsToSetPinThenThePortal() {
        server.addAspirant("0711000002", "4321", "Brian Otieno", oneTime = true)
        waitFor("Sign in")
        signIn("0711000002", "4321")
        waitFor("Set your PIN")
        type("New PIN", "2580"); type("Repeat PIN", "2580"); click("Save PIN")
        waitFor("Brian Otieno")
        // The new PIN replaces the one-time PIN on the server, and the account is no longer marked
        // one-time.
        assertEquals("2580", server.account("0711000002").pin)
        assertFalse(server.account("0711000002").oneTime)
    }

    @Test fun accountWithSeveralRolesSignsInAgainAsTheAspirant() {
        server.addAspirant("0711000003", "1111", "Chebet Koech", roles = listOf("ADMIN", "ASPIRANT"))
        waitFor("Sign in")
        signIn("0711000003", "1111")
        waitFor("Chebet Koech")
        // Of the roles ADMIN and ASPIRANT, the session ends up with ASPIRANT.
        assertEquals("ASPIRANT", vm.state.value.me?.role)
    }

    @Test fun forgottenPinIsResetWithTheTextedCode() {
        server.addAspirant("0711000004", "1234", "Daudi Mwangi")
        waitFor("Sign in")
        click("Forgot PIN?")
        type("Phone", "0711000004"); click("Send code")
        waitFor("Code from SMS")
        type("Code from SMS", code("0711000004")); type("New PIN", "8642"); click("Reset PIN")
        waitForToast("PIN reset. Sign in with your new PIN.")
        signIn("0711000004", "8642")
        waitFor("Daudi Mwangi")
    }

    @Test fun fingerprintUnlockSignsInWithTheSavedPhoneAndPin() {
        server.addAspirant("0711000005", "1357", "Esther Achieng")
        waitFor("Sign in")
        signIn("0711000005", "1357")
        waitFor("Esther Achieng")
        click("Sign out")
        // After a sign-in, the sign-in screen offers fingerprint unlock with the saved phone and
        // PIN.
        waitFor("Unlock with fingerprint")
        click("Unlock with fingerprint")
        // The prompt is the device's; its success runs biometricLogin.
        app.runOnUiThread { vm.biometricLogin() }
        waitFor("Esther Achieng")
    }

    @Test fun savedPinIsNotKeptInPlainTextAndOpensAfterARestart() {
        server.addAspirant("0711000006", "2468", "Faith Njeri")
        waitFor("Sign in")
        signIn("0711000006", "2468")
        waitFor("Faith Njeri")
        // Reads every raw value in the app's DataStore, and none of them may equal the PIN.
        val stored = runBlocking { app.activity.dataStore.data.first() }.asMap().values
        assertFalse(stored.any { it == "2468" })
        // A new SessionStore, as after a restart, loads and gets back the same PIN.
        assertEquals("2468", SessionStore(app.activity).apply { runBlocking { load() } }.savedPin)
    }
}
