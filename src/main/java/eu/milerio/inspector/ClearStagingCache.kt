/*
 * Forwards to staging.clear(), exposing it as a suspending NativeFilesModel extension.
 */
package eu.milerio.inspector

internal suspend fun NativeFilesModel.clearStagingCache() = staging.clear()
