// Stand-in for the host: Robolectric has no native PDF renderer behind android.graphics.pdf.PdfDocument.
// This shadow (registered in src/test/resources/robolectric.properties) gives each page a bitmap
// canvas and writes every finished page into the PDF as one image at the page's size.
// It needs native graphics (@GraphicsMode(NATIVE)).
package eu.milerio.inspector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @Implementation
    fun nativeCreateDocument(): Long = nextDocument.incrementAndGet().also { pages[it] = mutableListOf() }

    /**
     * Does nothing here, unlike the platform, which closes the page in its native document; each
     * page's bitmap is already kept from nativeStartPage, so whatever is drawn on it before
     * nativeWriteTo is what gets written.
     */
    @Implementation
    fun nativeFinishPage(document: Long) = Unit

    @Implementation
    fun nativeClose(document: Long) {
        pages.remove(document)?.forEach(Bitmap::recycle)
    }

    /**
     * The chunk buffer is ignored here: the whole PDF is built in memory and copied to the output
     * in one call, rather than streamed through chunk.
     */
    @Implementation
    fun nativeWriteTo(document: Long, output: OutputStream, chunk: ByteArray) {
        val body = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(text: String, stream: ByteArray? = null) {
            offsets += body.size()
            body.write("${offsets.size} 0 obj\n$text".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                body.write("\nstream\n".toByteArray(Charsets.ISO_8859_1))
                body.write(stream)
                body.write("\nendstream".toByteArray(Charsets.ISO_8859_1))
            }
            body.write("\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        body.write("%PDF-1.4\n".toByteArray(Charsets.ISO_8859_1))
        val list = pages.getValue(document)
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${list.size} /Kids [${list.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        list.forEachIndexed { index, bitmap ->
            val (width, height) = bitmap.width to bitmap.height
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
                "/Resources << /XObject << /Page ${5 + index * 3} 0 R >> >> /Contents ${4 + index * 3} 0 R >>")
            val draw = "q $width 0 0 $height 0 0 cm /Page Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${draw.size} >>", draw)
            val image = rgb(bitmap)
            obj("<< /Type /XObject /Subtype /Image /Width $width /Height $height /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
        }
        val xref = body.size()
        body.write(buildString {
            append("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { append("%010d 00000 n \n".format(it)) }
            append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        }.toByteArray(Charsets.ISO_8859_1))
        body.writeTo(output)
    }

    private fun rgb(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val packed = ByteBuffer.allocate(pixels.size * 3)
        pixels.forEach { packed.put(Color.red(it).toByte()).put(Color.green(it).toByte()).put(Color.blue(it).toByte()) }
        return ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(packed.array()) } }.toByteArray()
    }

    companion object {
        private val nextDocument = AtomicLong()
        private val pages = ConcurrentHashMap<Long, MutableList<Bitmap>>()

        /** Returns a native canvas on a new white page bitmap; PdfDocument's page canvas owns and releases it. */
        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            pages.getValue(document) += bitmap
            val raster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
            raster.isAccessible = true
            return raster.invoke(null, bitmap.nativeInstance) as Long
        }
    }
}
