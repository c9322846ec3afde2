package com.calrobex.uchaguzi

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CampaignTabTest : AppTest() {
    private fun jpeg(color: Int): ByteArray {
        val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** A picked image, as the gallery hands it over: a content URI. */
    private fun picked(name: String, color: Int): Uri = Uri.parse("content://media/picked/$name").also { uri ->
        val bytes = jpeg(color)
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    }

    /** Answers the picker the tab started with [result]. */
    private fun pick(result: Intent) {
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    private fun openMyBio(phone: String, name: String) {
        server.addAspirant(phone, "1234", name)
        openPortal(phone, name)
        click("My bio")
        waitFor("Campaign details")
    }

    private fun aspirant(phone: String, key: String) = server.account(phone).aspirant[key]?.jsonPrimitive?.content

    @Test fun detailsAreEditedAndSaved() {
        openMyBio("0755000001", "Rose Atieno")
        type("Full name", "Rose Atieno Onyango"); type("ID number", "34567890"); type("Biography", "Mama mboga, mother of three.")
        click("Save changes")
        waitForToast("Saved.")
        assertEquals(listOf("Rose Atieno Onyango", "34567890", "Mama mboga, mother of three."),
            listOf("full_name", "id_number", "bio").map { aspirant("0755000001", it) })
    }

    @Test fun posterIsPickedFromTheGalleryAndSavedAsPhotoUrl() {
        openMyBio("0755000002", "Samuel Kiprop")
        click("Add poster")
        pick(Intent().setData(picked("poster.jpg", Color.RED)))
        waitForToast("Photo saved.")
        assertTrue(aspirant("0755000002", "photo_url")!!.startsWith("data:image/jpeg;base64,"))
        waitFor("Change poster")
    }

    @Test fun slideshowPostersAreAddedListedWithTheirImagesAndRemoved() {
        openMyBio("0755000003", "Tabitha Nduta")
        click("Add posters")
        val uris = listOf(picked("a.jpg", Color.BLUE), picked("b.jpg", Color.GREEN))
        pick(Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        })
        until("two posters with images") { app.onAllNodesWithContentDescription("Poster").fetchSemanticsNodes().size == 2 }
        assertEquals(2, server.account("0755000003").banners.size)
        app.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Poster")))[0].performClick()
        until("one poster left") { server.account("0755000003").banners.size == 1 }
        waitFor("Add more posters")
    }

    @Test fun kycBannerForAVerifiedAccount() {
        server.addAspirant("0755000004", "1234", "Umi Hassan").aspirant.apply {
            val photo = JsonPrimitive("data:image/jpeg;base64," + Base64.encodeToString(jpeg(Color.GRAY), Base64.NO_WRAP))
            put("selfie_url", photo); put("id_front_url", photo); put("id_back_url", photo)
        }
        openPortal("0755000004", "Umi Hassan")
        click("My bio")
        waitFor("✓ All documents passed verification.")
    }

    @Test fun kycBannerForAFailedAccount() {
        openMyBio("0755000005", "Victor Kamau")
        server.account("0755000005").aspirant["selfie_url"] = JsonPrimitive("data:image/jpeg;base64,bm90IGFuIGltYWdl")
        vm.loadKyc()
        waitFor("✗ Some checks failed. Retake the flagged photos below.")
        waitFor("✗ Readable image — the file is not an image")
    }

    @Test fun selfieCameraOpensAndCancelsWithoutACrash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openMyBio("0755000006", "Wanjiku Muriuki")
        app.onAllNodes(hasText("Take photo") and hasClickAction())[2].performScrollTo().performClick()
        waitFor("Take a selfie")
        waitFor("Center your face in the circle")
        waitFor("Use another option")
        click("Cancel")
        waitFor("Campaign details")
    }

    @Test fun idFrontFromTheDocumentScannerIsReadAndSaved() {
        openMyBio("0755000007", "Zawadi Nyambura")
        app.onAllNodes(hasText("Take photo") and hasClickAction())[0].performScrollTo().performClick()
        val uri = Uri.parse("content://media/picked/id-front.jpg")
        val bytes = Base64.decode(idCard(ID_FRONT).substringAfter(","), Base64.DEFAULT)
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        until("the scanner opens") { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        pick(Intent().setData(uri))
        waitForToast("ID read & saved")
        assertEquals(listOf("Asha Wanjiru", "23456789"), listOf("full_name", "id_number").map { aspirant("0755000007", it) })
        assertTrue(aspirant("0755000007", "id_front_url")!!.startsWith("data:image/jpeg;base64,"))
    }
}
