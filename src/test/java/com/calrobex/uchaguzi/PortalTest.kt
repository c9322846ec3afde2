package com.calrobex.uchaguzi

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test

class PortalTest : AppTest() {
    @Test fun overviewShowsWalletSettingsAndPayoutsAndResendsAFailedPayout() {
        server.addAspirant("0733000001", "1234", "Grace Akinyi")
        server.donate("0733000001", 1000.0, "Hassan Ali", "0700000001")
        server.donate("0733000001", 500.0, "Ivy Wairimu", "0700000002", "Tuko pamoja")
        server.payout("0733000001", 300.0, "FAILED", "Insufficient float")
        waitFor("Sign in")
        signIn("0733000001", "1234")
        waitFor("Grace Akinyi")
        // The two gifts total 1500; 10.0% of that is 150.00 and 88.0% is 1320.00, the three
        // amounts expected next to the donor count and the percentages.
        for (text in listOf("KES 1500.00", "KES 150.00", "KES 1320.00", "2 from 2 donors", "10.0%", "88.0%", "M-Plus"))
            waitFor(text)
        waitFor("KES 300.00 to 0733000001 · FAILED — Insufficient float")
        click("Resend payout")
        // Resending turns the failed payout to PENDING, so a second press finds no failed payout
        // and gets its own toast.
        waitForToast("Resending to your M-Pesa…")
        waitFor("KES 300.00 to 0733000001 · PENDING")
        click("Resend payout")
        waitForToast("No failed payout to resend.")
    }

    @Test fun referralsListTheAspirantsRegisteredWithTheCode() {
        val joy = server.addAspirant("0733000002", "1234", "Joy Mutua")
        // Links the second account to the first by copying the first account's referral_code into
        // referredBy.
        server.addAspirant("0733000003", "1234", "Kevin Ouma").referredBy = joy.aspirant["referral_code"]!!.jsonPrimitive.content
        server.donate("0733000003", 1000.0, "Lilian", "0700000003")
        openPortal("0733000002", "Joy Mutua")
        click("My referrals")
        // The 1000 donation to the referred account shows on the referrer's list as KES 20.00,
        // which is 2% of it, with status PENDING.
        waitFor("Kevin Ouma · PENDING · KES 20.00")
        click("Hide referrals")
        waitFor("My referrals")
    }

    @Test fun donationsTabListsEachDonation() {
        server.addAspirant("0733000004", "1234", "Mary Chelimo")
        server.donate("0733000004", 250.0, "Nancy", "0700000004", "Kila la heri")
        openPortal("0733000004", "Mary Chelimo")
        click("Donations")
        waitFor("KES 250.00 · Nancy")
        waitFor("Kila la heri")
    }

    @Test fun refreshShowsNewDataAndASavedSessionOpensThePortalAtStart() {
        server.addAspirant("0733000005", "1234", "Otieno Odhiambo")
        openPortal("0733000005", "Otieno Odhiambo")
        server.donate("0733000005", 700.0, "Pauline", "0700000005")
        // A donation made after the portal opened shows only after Refresh.
        click("Refresh")
        waitFor("KES 700.00")
        ActivityScenario.launch(MainActivity::class.java).use { again ->
            var screen: Screen? = null
            // A fresh launch with the saved session must open on the portal, so the loop reads the
            // view model's screen until it is PORTAL.
            until("the portal at start") {
                again.onActivity { screen = ViewModelProvider(it)[AppViewModel::class.java].state.value.screen }
                screen == Screen.PORTAL
            }
        }
        // Signing out returns to the sign-in screen, which is known by its register link.
        click("Sign out")
        waitFor("New aspirant? Register")
    }
}
