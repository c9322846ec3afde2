// Stand-in for ML Kit's document scanner, a Google Play services screen: its start intent opens the
// image picker, and the result's first (only) page is the picked image.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor() {
    /** The stand-in keeps none of the scanner's settings: it always returns one picked image. */
    class Builder {
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setPageLimit(limit: Int) = this
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun setScannerMode(mode: Int) = this
        fun build() = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
    }
}

interface GmsDocumentScanner {
    fun getStartScanIntent(activity: Activity): Task<IntentSender>
}

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = object : GmsDocumentScanner {
        override fun getStartScanIntent(activity: Activity): Task<IntentSender> {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE).intentSender)
        }
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        /** The picker's result: its data URI is the single page; null when nothing was picked. */
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.data?.let { GmsDocumentScanningResult(listOf(Page(it))) }
    }
}
