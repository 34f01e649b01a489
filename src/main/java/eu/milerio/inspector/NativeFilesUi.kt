package eu.milerio.inspector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Draws nothing; fills a composable slot that must be given but should stay empty.
 */
private val placeholderContent: @Composable () -> Unit = {}

private val documentWorkingText: @Composable () -> Unit = { Text(label("document_working")) }

private val progressIndicatorContent: @Composable () -> Unit = { CircularProgressIndicator() }

private val documentRecoveryText: @Composable () -> Unit = { Text(label("document_recovery")) }

/**
 * RowScope receiver matches the content slot of Material 3 buttons.
 */
private val retryButtonText: @Composable RowScope.() -> Unit =
    { Text(label("document_retry")) }

private val cancelButtonText: @Composable RowScope.() -> Unit =
    { Text(label("cancel")) }

private val noticeTitleText: @Composable () -> Unit = { Text(label("notice")) }

/**
 * Fixed literal, not looked up through label.
 */
private val okButtonText: @Composable RowScope.() -> Unit =
    { Text("OK") }

private val documentOpenButtonText: @Composable RowScope.() -> Unit =
    { Text(label("document_open")) }

private val cancelButtonText2: @Composable RowScope.() -> Unit =
    { Text(label("cancel")) }
