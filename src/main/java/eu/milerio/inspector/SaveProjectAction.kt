/*
 * Adapts the model's project save into a no-argument function value.
 */
package eu.milerio.inspector

internal class SaveProjectAction(
    private val model: InspectorModel,
) : () -> Unit {
    override fun invoke() {
        model.saveProject()
    }
}
