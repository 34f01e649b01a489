package eu.milerio.inspector

/**
 * Output that plays pulses or silences them. close defaults to stop.
 */
interface FinderFeedbackSink {
    fun pulse(sound: Boolean, haptics: Boolean)
    fun stop()

    fun close() = stop()
}
