/*
 * Wraps the model's dismissMessage call as a no-argument callback function.
 */
package eu.milerio.inspector

private class NativeFilesHostDismissMessage(
    private val model: NativeFilesModel,
) : () -> Unit {
    override fun invoke() = model.dismissMessage()
}
