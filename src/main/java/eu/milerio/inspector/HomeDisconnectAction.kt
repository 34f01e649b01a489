/*
 * Zero-argument callback that asks the model to disconnect when invoked.
 */
package eu.milerio.inspector

internal class HomeDisconnectAction(
  private val model: InspectorModel,
) : Function0<Unit> {
  override fun invoke() {
    model.disconnect()
  }
}
