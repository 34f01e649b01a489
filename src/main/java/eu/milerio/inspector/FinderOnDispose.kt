/*
 * Cleanup for a disposable effect: on dispose it first detaches the lifecycle observer, then stops
 * the model's finder.
 */
package eu.milerio.inspector

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class FinderOnDispose(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val model: InspectorModel,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    model.stopFinder()
  }
}
