/*
 * Holds ready-made composable lambdas that each draw one Text, for slots in other composables that
 * take a content lambda. Most fetch their string by passing a key to label, so the shown words
 * come from whatever label returns for that key. The lambdas with a RowScope receiver fit slots
 * such as a Material 3 Button's content, which runs in a row; the plain () -> Unit ones fit label
 * or title slots. No state is kept here beyond the lambdas.
 */
package eu.milerio.inspector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once, when the object is first used, so callers get the same instance on
 * every recomposition rather than a new lambda per call.
 */
object ComposableSingletonsToolsUi {
  val targetEpcLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("targetEPC"))
      }
  /**
   * The RowScope receiver means this can be passed straight in as button content; it cannot be
   * used where a plain () -> Unit is needed.
   */
  val importExpectedButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("import_expected"))
      }
  val expectedEpcsLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("expected_epcs"))
      }
  val expectedCountLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("expected_count"))
      }
  val closeDemoButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("close_demo"))
      }
  val deleteProjectButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("delete_project"))
      }
  val deleteProjectHintLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("delete_project_hint"))
      }
  /**
   * Shares the delete_project key with two button lambdas, so changing that label's text changes
   * all three places.
   */
  val deleteProjectLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("delete_project"))
      }
  val cancelButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("cancel"))
      }
  val projectLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("project"))
      }
  val projectNotesLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("project_notes"))
      }
  val newProjectButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("new_project"))
      }
  val saveProjectButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("save_project"))
      }
  val deleteProjectDialogButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("delete_project"))
      }
  val projectImportButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("project_import"))
      }
  val deletePresetButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("delete_preset"))
      }
  /**
   * Same key as cancelButtonText; the two differ only in where callers use them.
   */
  val cancelPresetButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("cancel"))
      }
  val deletePresetLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("delete_preset"))
      }
  val presetNameLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("preset_name"))
      }
  val savePresetButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("save_preset"))
      }
  val presetApplyButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("preset_apply"))
      }
  val deletePresetDialogButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("delete_preset"))
      }
  /**
   * A fixed string that never goes through label, so it reads the same whatever label returns.
   */
  val gtinLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = "GTIN-14")
      }
  val prefixDigitsLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("prefix_digits"))
      }
  val serialLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("serial"))
      }
  val batchCountLabel: @Composable() () -> Unit =
      @Composable {
        Text(text = label("batch_count"))
      }
  /**
   * label is called each time this lambda runs, not when the object is built, so the text follows
   * label's result at that moment.
   */
  val previewEncodingButtonText: @Composable() RowScope.() -> Unit =
      @Composable {
        Text(text = label("preview_encoding"))
      }
}
