package eu.milerio.inspector

import android.content.Context

object ReaderDiagnosticsFactory {
    const val available = false

    /**
     * No vendor SDK is in this build (available is false): every transport gets the stand-in
     * reader device, which works on simulated tags.
     */
    fun create(
        context: Context,
        transport: DiagnosticTransport
    ): ReaderAdapter {
        return SimulatedReaderDevice()
    }
}
