/*
 * Holds either a local project or a reader preset to preview, sealed so matches over it are
 * exhaustive.
 */
package eu.milerio.inspector

sealed interface DocumentPreview {
    data class Project(val value: LocalProject) : DocumentPreview
    data class Preset(val value: ReaderPreset) : DocumentPreview
}
