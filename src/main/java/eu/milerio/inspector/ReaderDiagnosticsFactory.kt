package eu.milerio.inspector

import android.content.Context

object ReaderDiagnosticsFactory {
    const val available = false

    /**
     * Always throws IllegalStateException whatever the arguments, matching available being false.
     */
    fun create(
        context: Context,
        transport: DiagnosticTransport
    ): ReaderAdapter {
        throw IllegalStateException("reader_sdkUnavailable")
    }
}
