// Stand-in for ML Kit face detection (not served by the registry): the upright image goes to
// OpenCV's Haar cascade (org.openpnp:opencv, with haarcascade_frontalface_default.xml from Debian's
// opencv-data), and each face it finds comes back with its bounding box.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.greyBytes
import java.util.concurrent.Executors
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var mode = PERFORMANCE_MODE_FAST
        fun setPerformanceMode(mode: Int) = apply { this.mode = mode }
        fun build() = FaceDetectorOptions(mode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

interface FaceDetector : java.io.Closeable {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    private const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "faces").apply { isDaemon = true } }
    private val classifier by lazy {
        nu.pattern.OpenCV.loadLocally()
        CascadeClassifier(CASCADE).also { check(!it.empty()) { "no face cascade at $CASCADE" } }
    }

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> = Tasks.call(worker) { detect(image, options) }
        // Does nothing, so the client keeps working after close, unlike an ML Kit detector once it
        // is closed.
        override fun close() {}
    }

    private fun detect(image: InputImage, options: FaceDetectorOptions): List<Face> {
        val cascade = classifier   // loads OpenCV's native library first
        val bmp = image.upright() ?: throw IllegalArgumentException("unreadable image")
        val grey = Mat(bmp.height, bmp.width, CvType.CV_8UC1).apply { put(0, 0, bmp.greyBytes()) }
        Imgproc.equalizeHist(grey, grey)
        val found = MatOfRect()
        // The accurate mode searches with finer scale steps; faces under a tenth of the short side are ignored.
        val step = if (options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) 1.05 else 1.2
        val min = minOf(bmp.width, bmp.height) / 10.0
        cascade.detectMultiScale(grey, found, step, 5, 0, Size(min, min), Size())
        // Only the box is filled; ML Kit's Face also carries landmarks, contours and angles.
        return found.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }
}
