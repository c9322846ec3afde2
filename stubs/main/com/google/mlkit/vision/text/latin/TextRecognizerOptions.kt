// Stand-in for ML Kit's Latin-script recogniser options; the tesseract stand-in has no settings.
package com.google.mlkit.vision.text.latin

/**
 * Unlike ML Kit's options, this has no Builder for setting an executor.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
