/*
 * Lists the stages a document operation can be in.
 */
package eu.milerio.inspector

enum class DocumentPhase { READY, LAUNCHED, WRITING }
