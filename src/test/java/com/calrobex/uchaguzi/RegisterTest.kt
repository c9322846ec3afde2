package com.calrobex.uchaguzi

import com.calrobex.uchaguzi.data.RegisterDraftStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegisterTest : AppTest() {
    /**
     * Loads the stored draft afresh on each read; null means no draft is saved.
     */
    private val draft get() = runBlocking { RegisterDraftStore(app.activity).load() }

    @Test fun registersWithTheTextedCodeKeepingTheDraftAcrossARestart() {
        waitFor("Sign in")
        click("New aspirant? Register")
        waitFor("Register as an aspirant")
        type("Full name", "Faith Njeri"); type("ID number", "23456789")
        click("Seat"); click("Member of County Assembly")
        click("Party"); click("Orange Democratic Movement")
        click("County"); click("Nairobi")
        click("Constituency"); click("Westlands")
        click("Ward"); click("Kangemi")
        type("Phone", "0722000001")
        // Waits until the last pick has been written before recreating, so the restart reads back
        // a complete draft.
        until("draft saved") { draft?.get("ward") == "Kangemi" }
        app.activityRule.scenario.recreate()
        waitFor("Faith Njeri")
        waitFor("Ward: Kangemi")

        click("Send code")
        waitFor("Code from SMS")
        // A wrong code goes in first, so the server's refusal comes back as a toast.
        type("Code from SMS", "12345")
        click("Register")
        waitForToast("Invalid code")
        type("Code from SMS", code("0722000001"))
        click("Register")
        waitForToast("Registered. Your one-time PIN was sent by SMS.")
        waitFor("New aspirant? Register")
        val a = server.account("0722000001").aspirant
        // The server must hold each chosen value under its API field name.
        assertEquals(listOf("Faith Njeri", "Member of County Assembly", "Orange Democratic Movement", "Nairobi", "Westlands", "Kangemi"),
            listOf("full_name", "position_sought", "party", "county", "constituency", "ward").map { a[it]!!.jsonPrimitive.content })
        until("draft cleared") { draft == null }
        assertNull(draft)
    }
}
