package eu.milerio.inspector

/**
 * Never throws: any failure, cancellation included, comes back inside the Result.
 */
suspend fun disconnectReader(adapter: ReaderAdapter): Result<Unit> = runCatching {
    adapter.disconnect()
}
