/*
 * Turns a finalized Snapshot into a paginated PDF written to a stream. pdf builds a header block
 * and a body of scan details plus up to 50 tag rows, and wraps every entry to the printable width
 * with Paint.wrap. It then splits the body into pages that each repeat the header and end with a
 * numbered footer.
 */
package eu.milerio.inspector

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.time.Instant

object LocalReport {
    fun pdf(scan: Snapshot, output: OutputStream, context: Context) {
        // Unfinished scans are rejected with an IllegalArgumentException carrying this message
        // key.
        require(scan.finalized) { "export_stop_first" }
        val document = PdfDocument()
        val paint = Paint().apply { textSize = 10f; isAntiAlias = true }
        try {
        val notice = pdfText(context, if (scan.simulated) "report_simulation" else "report_real_unqualified")
        val header = buildList {
            add("TAGQIRO - Read beyond the tag.")
            add("Example Vendor | https://vendor.example/app")
            add(notice)
            if (scan.droppedObservations > 0) add("${pdfText(context, "report_partial")}: ${scan.droppedObservations}")
            add(pdfText(context, "reportLimit"))
        }.flatMap { paint.wrap(it) }
        val lines = buildList {
            add("${pdfText(context, "report_project")}: ${scan.project}")
            add("${pdfText(context, "report_status")}: ${pdfText(context, scan.status)}")
            add("${pdfText(context, "report_start")}: ${Instant.ofEpochMilli(scan.startedAt)}")
            add("${pdfText(context, "report_end")}: ${scan.endedAt?.let(Instant::ofEpochMilli) ?: "-"}")
            add("${pdfText(context, "report_power")}: ${scan.configuration.powerId}; ${pdfText(context, "report_rf")}: ${scan.configuration.modeId}; ${pdfText(context, "report_session")}: ${scan.configuration.session}")
            add("${pdfText(context, "report_reader")}: ${if (scan.simulated) "Virtual UHF Reader / mock-0.1.0 / SIMULATION" else pdfText(context, "report_not_recorded")}")
            add("${pdfText(context, "report_unique")}: ${scan.tags.size}; ${pdfText(context, "report_reads")}: ${scan.reads}")
            add(pdfText(context, "report_columns"))
            // Only the first 50 tags are listed, while the count line above still reports every
            // tag.
            scan.tags.take(50).forEach { add("${it.epc} | ${it.reads} | ${it.averageRssi}") }
        }.flatMap { paint.wrap(it) }
        // Each page holds 48 rows minus the header, so a 6-line header leaves 42 body lines; the
        // floor of 1 keeps chunked from getting a non-positive size.
        val chunks = lines.chunked((48 - header.size).coerceAtLeast(1))
        chunks.forEachIndexed { index, chunk ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
            (header + chunk).forEachIndexed { row, text ->
                page.canvas.drawText(text, 36f, 40f + row * 15f, paint)
            }
            // The footer sits at y 810, below the 48th row at 40 + 47 × 15 = 745.
            page.canvas.drawText("TAGQIRO | ${index + 1}/${chunks.size} | $notice", 36f, 810f, paint)
            document.finishPage(page)
        }
        document.writeTo(output)
        } finally {
            // Closing in finally releases the document even when writing fails.
            document.close()
        }
    }

    private fun pdfText(context: Context, key: String): String =
        context.getString(stringIds.getValue(key))

    private fun Paint.wrap(text: String): List<String> {
        val result = mutableListOf<String>()
        text.lineSequence().forEach { paragraph ->
            var remaining = paragraph
            while (remaining.isNotEmpty()) {
                // 523 is the 595-point page width minus a 36-point margin on each side; taking at
                // least one character keeps an over-wide glyph from stalling the loop.
                var count = breakText(remaining, true, 523f, null).coerceAtLeast(1)
                if (count < remaining.length) {
                    // This backs up to the last space before the cut, so "alpha beta" cut at 8
                    // becomes "alpha"; a space at index 0 is ignored so no empty line results.
                    val space = remaining.lastIndexOf(' ', count - 1)
                    if (space > 0) count = space
                }
                result += remaining.take(count).trimEnd()
                remaining = remaining.drop(count).trimStart()
            }
        }
        return result
    }
}
