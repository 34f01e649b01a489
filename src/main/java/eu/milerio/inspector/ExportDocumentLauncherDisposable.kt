/*
 * Unregisters the wrapped activity result launcher when the Compose disposable effect that
 * returned it is disposed.
 */
package eu.milerio.inspector

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult

private class ExportDocumentLauncherDisposable(
    private val registered: ActivityResultLauncher<*>,
) : DisposableEffectResult {
    override fun dispose() {
        registered.unregister()
    }
}
