/*
 * Wraps the model's clearPreview call as a no-argument callback function.
 */
package eu.milerio.inspector

private class NativeFilesHostClearPreview(
    private val model: NativeFilesModel,
) : () -> Unit {
    override fun invoke() = model.clearPreview()
}
