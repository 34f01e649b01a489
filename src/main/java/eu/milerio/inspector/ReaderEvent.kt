/*
 * Models what a reader reports: tag batches, battery percentage, trigger state and disconnection.
 */
package eu.milerio.inspector

/** Event reported by a reader. */
sealed interface ReaderEvent {
    data class Tags(val batch: List<Observation>) : ReaderEvent
    data class Battery(val percent: Int) : ReaderEvent
    data class Trigger(val pressed: Boolean) : ReaderEvent
    data object Disconnected : ReaderEvent
}
