/*
 * Builds the settings screen as a sequence of lazy-list items: a logo, appearance choice,
 * shortcuts to system settings, feedback, demo controls, reader diagnostics, history deletion, an
 * about panel and a bottom spacer. Fixed texts come from ComposableSingletonsSettingsUi, and the
 * others come from label keys. Each dialog here is driven by a remembered boolean flag: the dialog
 * shows while its flag is true, and every way of closing it resets the flag. Changes leave the
 * screen only through InspectorModel or the changeAppearance callback.
 */
package eu.milerio.inspector

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

/** The support page that website_support opens. */
private const val SUPPORT_URL = "https://northwind.example/support"

/**
 * The settings screen; its fixed texts are the lambdas of ComposableSingletonsSettingsUi.
 */
internal fun LazyListScope.settingsScreen(
    s: UiState,
    model: InspectorModel,
    appearance: String,
    changeAppearance: (String) -> Unit,
) {
    val texts = ComposableSingletonsSettingsUi
    // The logo item wraps a call in a new lambda, while the feedback and spacer items below pass a
    // stored composable directly as the item content.
    item(content = { texts.logoPlateImage() })
    item { AppearancePanel(appearance, changeAppearance) }
    item { SystemPanel() }
    item(content = texts.finderFeedbackItem)
    item { DemoPanel(s, model) }
    item { ReaderDiagnosticsPanel(model) }
    item { DeleteAllPanel(model) }
    item {
        // The about panel shows only fixed label texts and has no actions.
        Panel(label("about")) {
            Text(label("offlineHint"))
            Text(label("privacy"), style = MaterialTheme.typography.titleSmall)
            Text(label("native_privacy_hint"))
        }
    }
    // The spacer is added last, so it stays below every panel.
    item(content = texts.bottomSpacerItem)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppearancePanel(appearance: String, changeAppearance: (String) -> Unit) {
    // Tapping a button only reports the choice. The mark moves once the caller passes the new
    // appearance back in.
    Panel(label("appearance")) {
        Text(label("appearance_hint"))
        FlowRow {
            // Each value also builds its button's test tag and label key, for example "dark" gives
            // "appearance_dark" for both.
            listOf("system", "light", "dark").forEach { value ->
                TextButton(onClick = { changeAppearance(value) }, modifier = Modifier.testTag("appearance_$value")) {
                    // The current value gets a bullet prefix. With appearance "light", only the
                    // second button reads "● " followed by its label.
                    Text((if (appearance == value) "● " else "") + label("appearance_$value"))
                }
            }
        }
    }
}

/** Language, permissions and support open outside screens; when none can, a notice says so. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SystemPanel() {
    val context = LocalContext.current
    val texts = ComposableSingletonsSettingsUi
    // Remembered so the notice survives recomposition until it is dismissed.
    val unavailable = remember { mutableStateOf(false) }
    // A package URI for this app, so the locale and app-details settings open on this app rather
    // than on a general list.
    val app = Uri.fromParts("package", context.packageName, null)
    fun open(intent: Intent) {
        try {
            // NEW_TASK is added because LocalContext may be a context other than an Activity, and
            // starting an activity from such a context needs it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Only a missing handler is caught. It raises the notice instead of crashing, and
            // other exceptions still propagate.
            unavailable.value = true
        }
    }
    Panel(label("settings")) {
        Text(label("language_hint"))
        FlowRow {
            TextButton(onClick = { open(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, app)) }, content = texts.languageSettingsButtonText)
            TextButton(onClick = { open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app)) }, content = texts.appPermissionsButtonText)
            TextButton(onClick = { open(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL))) }, content = texts.websiteSupportButtonText)
        }
    }
    // Both dismissing and OK clear the flag, which hides the dialog on the next composition.
    if (unavailable.value) {
        AlertDialog(
            onDismissRequest = { unavailable.value = false },
            title = texts.noticeTitle,
            text = texts.systemSettingsUnavailableText,
            confirmButton = { TextButton(onClick = { unavailable.value = false }, content = texts.okButtonText) },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DemoPanel(s: UiState, model: InspectorModel) {
    val texts = ComposableSingletonsSettingsUi
    // Opens DemoDialog, which gets a callback that clears this flag to close it.
    val demo = remember { mutableStateOf(false) }
    Panel(label("demo")) {
        FlowRow {
            TextButton(onClick = { demo.value = true }, modifier = Modifier.testTag("demo"), content = texts.demoButtonText)
            // The simulated reader drops its connection; its Disconnected event ends a running
            // scan as interrupted.
            TextButton(
                onClick = { model.launch { model.reader.disconnect() } },
                enabled = s.connected,
                modifier = Modifier.testTag("simulate_drop"),
                content = texts.simulateDropButtonText,
            )
        }
    }
    if (demo.value) DemoDialog(s, model) { demo.value = false }
}

@Composable
private fun DeleteAllPanel(model: InspectorModel) {
    val texts = ComposableSingletonsSettingsUi
    // Guards the destructive action behind a confirmation step.
    val confirm = remember { mutableStateOf(false) }
    Panel(label("deleteHistory")) {
        TextButton(onClick = { confirm.value = true }, modifier = Modifier.testTag("delete_all"), content = texts.deleteAllButtonText)
    }
    if (confirm.value) {
        // Confirming clears the flag before calling deleteHistory, so the dialog closes as the
        // deletion starts. Dismissing or Cancel only close it and delete nothing.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = texts.deleteAllTitle,
            text = texts.deleteAllHintText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm.value = false
                        model.deleteHistory()
                    },
                    modifier = Modifier.testTag("confirm_delete_all"),
                    content = texts.deleteAllConfirmButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }, content = texts.cancelButtonText) },
        )
    }
}
