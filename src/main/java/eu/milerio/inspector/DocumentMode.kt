package eu.milerio.inspector

/**
 * Reordering the constants changes their ordinal values.
 */
internal enum class DocumentMode { SAVE, SHARE }
