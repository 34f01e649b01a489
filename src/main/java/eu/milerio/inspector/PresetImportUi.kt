package eu.milerio.inspector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level, so each recomposition reuses one instance for the button content.
 */
private val presetImportButtonText: @Composable RowScope.() -> Unit =
    { Text(label("preset_import")) }
