package eu.milerio.inspector

/** Identifies one reader session by its generation number. */
data class ReaderSessionToken(val generation: Long)
