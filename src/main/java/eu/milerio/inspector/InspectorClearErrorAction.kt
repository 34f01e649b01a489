/*
 * Zero-argument callback that clears the model's error when invoked.
 */
package eu.milerio.inspector

internal class InspectorClearErrorAction(
  private val model: InspectorModel,
) : Function0<Unit> {
  override fun invoke() {
    model.clearError()
  }
}
