/*
 * Zero-argument callback that asks the model to connect when invoked.
 */
package eu.milerio.inspector

internal class HomeConnectAction(
  private val model: InspectorModel,
) : Function0<Unit> {
  override fun invoke() {
    model.connect()
  }
}
