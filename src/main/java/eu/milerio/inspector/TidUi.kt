/*
 * Shows a panel that identifies a TID, either the one passed in or one the user types, and reports
 * the result or an error. Pressing the button loads the registry asset and runs identify on the IO
 * dispatcher. The outcome is written into Compose state, which redraws the panel and scrolls the
 * result into view. Input, result and error are remembered per tid, so passing a different tid
 * resets them.
 */
package eu.milerio.inspector

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TidPanel(tid: String? = null, simulated: Boolean? = null) {
    val keyboard = LocalSoftwareKeyboardController.current
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var input by remember(tid) {
        mutableStateOf(tid ?: "")
    }
    var identification by remember(tid) { mutableStateOf<TidIdentification?>(null) }
    var error by remember(tid) { mutableStateOf<String?>(null) }
    // busy and detailsShown are not keyed on tid, so they carry over when tid changes.
    var busy by remember { mutableStateOf(false) }
    var detailsShown by remember { mutableStateOf(false) }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Keyed on identification, so the effect runs again for each new result; when the result is
    // cleared to null it does nothing.
    LaunchedEffect(identification) {
        if (identification != null) {
            // Wait one frame so the result is laid out before scrolling to it.
            withFrameNanos {}
            bringIntoViewRequester.bringIntoView()
        }
    }
    Panel(label("tid_title")) {
        Text(label("tid_scope_short"))
        Text(label(if (simulated == true) "simulation" else "tid_manual_source"))
        // With a fixed tid the field is hidden, and input stays equal to tid.
        if (tid == null) {
            // Each edit keeps at most 513 characters and clears the result and error, so what is
            // shown never belongs to older text.
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it.take(513)
                    identification = null
                    error = null
                },
                modifier = Modifier.fillMaxWidth().testTag("tid_input"),
                label = { Text(label("tid_input_label")) },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = remember(keyboard) { KeyboardActions(onDone = { keyboard?.hide() }) },
            )
        }
        // A click clears the previous outcome and sets busy, which disables both the field and
        // this button until the coroutine ends.
        Button(onClick = {
            busy = true
            identification = null
            error = null
            scope.launch {
                try {
                    // The asset is loaded again on every click, off the main thread, before
                    // identify runs on the current input.
                    val loaded = withContext(Dispatchers.IO) {
                        TidRegistryAsset.load(appContext).identify(input)
                    }
                    // If the scope was cancelled during the IO work, this throws instead of
                    // writing a result.
                    currentCoroutineContext().ensureActive()
                    identification = loaded
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (captured: Exception) {
                    // Only the three known message keys pass through. Any other message, or a null
                    // one, becomes "tid_registry"; for example, a message "boom" is shown as
                    // label("tid_registry").
                    error = captured.message?.takeIf {
                        it in setOf("tid_invalid", "tid_schema", "tid_registry")
                    } ?: "tid_registry"
                } finally {
                    // Runs after success, failure and cancellation alike, so the controls are
                    // always enabled again.
                    busy = false
                }
            }
        }, modifier = Modifier.testTag("tid_identify"), enabled = !busy && input.isNotBlank()) {
            Text(label("tid_identify"))
        }
        error?.let {
            Text(label(it), color = MaterialTheme.colorScheme.error)
        }
        identification?.let { result ->
            SelectionContainer {
                Column(
                    modifier = Modifier.testTag("tid_result"),
                ) {
                    // This inner column is both the scroll target and a polite live region, so
                    // confidence, chip and manufacturer are announced, but the registry version
                    // and details are not.
                    Column(
                        modifier = Modifier
                            .bringIntoViewRequester(bringIntoViewRequester)
                            .semantics(mergeDescendants = false) {
                                liveRegion = LiveRegionMode.Polite
                            },
                    ) {
                        // The label key is "tid_confidence_" followed by the confidence value's
                        // string form.
                        Text(label("tid_confidence_${result.confidence}"))
                        result.chip?.let {
                            Text("${it.family} · ${it.model}", style = MaterialTheme.typography.titleMedium)
                        }
                        result.manufacturer?.let {
                            Text("${label("tid_manufacturer")}: $it")
                        }
                    }
                    Text("${label("tid_registry_version")}: ${result.registryVersion}")
                    // The details block only appears when a result exists and the toggle below is
                    // on.
                    if (detailsShown) {
                        // The allocation class is printed in uppercase hex, so a value of 10 shows
                        // as "A".
                        Text(
                            "${label("tid_read_bits")}: ${result.fields.readBits} · " +
                                    "${label("tid_allocation")}: ${
                                        result.fields.allocationClass.toString(16).uppercase()
                                    }",
                        )
                        result.fields.designerID?.let {
                            Text("MDID: $it · ${label("tid_model_number")}: ${result.fields.modelNumber}")
                        }
                        // The extended, security and file values are shown together, but only when
                        // extended is non-null.
                        if (result.fields.extended != null) {
                            Text("X / S / F: ${result.fields.extended} / ${result.fields.security} / ${result.fields.file}")
                        }
                        // A memory size the chip entry leaves null shows as "—".
                        result.chip?.let {
                            Text(
                                "${label("tid_documented_memory")}: EPC ${it.epcBits ?: "—"} / " +
                                        "TID ${it.tidBits ?: "—"} / User ${it.userBits ?: "—"}",
                            )
                        }
                        result.sources.forEach { source ->
                            Text(
                                "${source.id} · ${source.revision} · §${source.section}\n${source.url}",
                            )
                        }
                    }
                }
            }
        }
        // One flag drives both the result details above and the scope note below.
        TextButton(onClick = { detailsShown = !detailsShown }) {
            Text(label(if (detailsShown) "tid_hide_details" else "tid_details"))
        }
        if (detailsShown) {
            Text(label("tid_scope"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
