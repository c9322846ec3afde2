// Stand-in for ML Kit text recognition, whose model can't run on the JVM: the upright image goes
// to Debian's tesseract-ocr, and its paragraphs and lines come back as Text's blocks and lines.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.greyBytes
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

/** Recognised text: blocks (paragraphs) of lines. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    /**
     * Blocks and lines carry only their text here; ML Kit's also give bounding boxes and corner
     * points, and its lines split into elements.
     */
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String)
}

interface TextRecognizer : java.io.Closeable {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "ocr").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Tasks.call(worker) { recognise(image) }
        override fun close() {}
    }

    private fun recognise(image: InputImage): Text {
        val bmp = image.upright() ?: throw IllegalArgumentException("unreadable image")
        // A binary PGM: tesseract's leptonica reads it with no image library on this side.
        val file = File.createTempFile("ocr", ".pgm")
        try {
            file.outputStream().use {
                it.write("P5\n${bmp.width} ${bmp.height}\n255\n".toByteArray())
                it.write(bmp.greyBytes())
            }
            val proc = ProcessBuilder("tesseract", file.path, "stdout").redirectErrorStream(false).start()
            val out = proc.inputStream.bufferedReader().readText()
            proc.errorStream.readBytes()
            if (proc.waitFor() != 0) throw IllegalStateException("tesseract failed")
            val blocks = out.split(Regex("\\n\\s*\\n")).map { para ->
                para.lines().map { it.trim() }.filter { it.isNotEmpty() }
            }.filter { it.isNotEmpty() }.map { ls -> Text.TextBlock(ls.joinToString("\n"), ls.map { Text.Line(it) }) }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            file.delete()
        }
    }
}
