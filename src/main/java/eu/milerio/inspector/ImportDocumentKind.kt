/*
 * Distinguishes the two document types an import request can target.
 */
package eu.milerio.inspector

enum class ImportDocumentKind { PRESET, PROJECT }
