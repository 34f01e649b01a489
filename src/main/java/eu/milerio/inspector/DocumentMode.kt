/*
 * Tells whether a produced document is saved or shared.
 */
package eu.milerio.inspector

enum class DocumentMode { SAVE, SHARE }
