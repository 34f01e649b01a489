package eu.milerio.inspector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver fits Material 3 button content; top-level vals keep one shared instance each.
 */
private val nativeDiscoverButtonText: @Composable RowScope.() -> Unit =
    { Text(label("native_discover")) }

private val disconnectButtonText: @Composable RowScope.() -> Unit =
    { Text(label("disconnect")) }

private val stopButtonText: @Composable RowScope.() -> Unit = { Text(label("stop")) }
