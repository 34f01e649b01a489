/*
 * Stops inventory and reapplies the original configuration, then checks that both the returned and
 * the read-back configuration match it.
 */
package eu.milerio.inspector

import kotlin.jvm.internal.Ref

internal suspend fun restoreConfiguration(
    reader: ReaderAdapter,
    original: Configuration,
    primary: Ref.ObjectRef<Throwable?>,
) {
    try {
        reader.stopInventory()
        check(reader.applyConfiguration(original) == original) { "reader_restoreFailed" }
        check(reader.getConfiguration() == original) { "reader_restoreFailed" }
    } catch (restore: Exception) {
        // A restore failure is suppressed onto an existing primary error, otherwise thrown.
        primary.element?.addSuppressed(restore) ?: throw restore
    }
}
