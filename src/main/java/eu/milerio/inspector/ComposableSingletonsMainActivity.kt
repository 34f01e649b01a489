/*
 * Holds fixed pieces of main-screen content as composable lambdas, each created once with
 * composableLambdaInstance when the object is first used and then reused by reference. Every entry
 * passes its own fixed integer key and false to that call, then casts the result to a plain
 * function type whose last two parameters are a Composer and an Int. Entries that need a receiver
 * take it as their first parameter (RowScope or LazyItemScope), so they only fit slots that supply
 * that receiver. Most entries show the text label returns for one key; a few show literal text, an
 * image, a spacer or a whole panel.
 */
package eu.milerio.inspector

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Keeps no state besides these lambdas; every property is internal and is initialised in
 * declaration order the first time the object is touched.
 */
object ComposableSingletonsMainActivity {

            /**
             * A full-width row with 12 dp padding on every side holds a label that takes the spare
             * width, an 8 dp gap and a variant badge. The banner row built in Inspector lays out
             * the same content.
             */
            internal val simulationBanner: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                1740355618,
                false
            ) @Composable { ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label all width left after the spacer and badge, so a
                    // long label stays inside that width instead of pushing the badge off the row.
                    Text(text = label("simulation_main"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(8.dp))
                    // The package name is read from LocalContext when this composes: only the beta
                    // package shows the beta_badge label, and every other package shows the fixed
                    // text.
                    val variant = if (LocalContext.current.packageName == "eu.milerio.inspector.beta") label("beta_badge") else "NORTHWIND.EXAMPLE"
                    Text(text = variant, style = MaterialTheme.typography.labelSmall)
                }
            } as (Composer, Int) -> Unit

            /**
             * Puts the logo in a full-width row with 16 dp horizontal padding, aligned to the
             * start and to the top.
             */
            internal val logoPlateRow: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                290363645,
                false
            ) @Composable { ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The image is drawn in a 340 by 112 dp box, and Fit scales it to lie wholly
                    // inside that box while keeping its aspect ratio, so any leftover space stays
                    // empty.
                    Image(
                        painter = painterResource(id = R.drawable.tagqiro_logo_plate),
                        contentDescription = "TAGQIRO BY NORTHWIND.EXAMPLE",
                        modifier = Modifier
                            .width(340.dp)
                            .height(112.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            } as (Composer, Int) -> Unit

            /**
             * Shows the literal text OK rather than a label lookup, so this text does not follow
             * the label source; writeOkButtonText has the same body under another key.
             */
            internal val okButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -2003618690,
                false
            ) @Composable { scope: RowScope ->
                Text(text = "OK")
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Dialog title content that shows the notice label and takes no receiver.
             */
            internal val noticeTitle: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -241361787,
                false
            ) @Composable { ->
                Text(text = label("notice"))
            } as (Composer, Int) -> Unit

            /**
             * Fixed tagline drawn in the theme's onSurfaceVariant colour, which is read from
             * MaterialTheme each time this composes.
             */
            internal val taglineItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1726919585,
                false
            ) @Composable { scope: LazyItemScope ->
                Text(text = "Read beyond the tag.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * Button content that shows the disconnect label.
             */
            internal val disconnectButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                869710893,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("disconnect"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Button content that shows the discover label.
             */
            internal val discoverButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1998450572,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("discover"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * A 12 dp spacer used as a lazy-list item; bottomSpacerItem is the 16 dp counterpart.
             */
            internal val smallSpacerItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -15282428,
                false
            ) @Composable { scope: LazyItemScope ->
                Spacer(Modifier.height(12.dp))
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * Shows the searchEPC label without a receiver, so it fits slots typed as plain
             * composable content, such as a text field label.
             */
            internal val searchEpcLabel: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                1207167583,
                false
            ) @Composable { ->
                Text(text = label("searchEPC"))
            } as (Composer, Int) -> Unit

            /**
             * List item that shows the startHint label.
             */
            internal val startHintItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                842281957,
                false
            ) @Composable { scope: LazyItemScope ->
                Text(text = label("startHint"))
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * Title content that shows the inspector label.
             */
            internal val inspectorTitle: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                898059701,
                false
            ) @Composable { ->
                Text(text = label("inspector"))
            } as (Composer, Int) -> Unit

            /**
             * Button content that shows the find_this_tag label.
             */
            internal val findThisTagButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                611509929,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("find_this_tag"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Button content that shows the readMemory label.
             */
            internal val readMemoryButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1153076896,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("readMemory"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Field label that shows the newEPC label.
             */
            internal val newEpcLabel: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                646476742,
                false
            ) @Composable { ->
                Text(text = label("newEPC"))
            } as (Composer, Int) -> Unit

            /**
             * Button content that shows the reviewWrite label.
             */
            internal val reviewWriteButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1030172959,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("reviewWrite"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * A second literal OK entry with its own key, separate from okButtonText although both
             * draw the same text.
             */
            internal val writeOkButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -433132370,
                false
            ) @Composable { scope: RowScope ->
                Text(text = "OK")
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Button content that shows the write label.
             */
            internal val writeButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                1809715187,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("write"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Dialog title that shows the confirmWrite label.
             */
            internal val confirmWriteTitle: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                657593402,
                false
            ) @Composable { ->
                Text(text = label("confirmWrite"))
            } as (Composer, Int) -> Unit

            /**
             * Shows the cancel label; cancelTargetButtonText draws the same label under a
             * different key.
             */
            internal val cancelWriteButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -2058697611,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("cancel"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Field label that shows the targetEPC label.
             */
            internal val targetEpcLabel: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -443947144,
                false
            ) @Composable { ->
                Text(text = label("targetEPC"))
            } as (Composer, Int) -> Unit

            /**
             * Button content that shows the useFirstTag label.
             */
            internal val useFirstTagButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -858659071,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("useFirstTag"))
            } as (RowScope, Composer, Int) -> Unit

            internal val cancelTargetButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                410588213,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("cancel"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Dialog body that shows delete_scan_hint, passing the text positionally.
             */
            internal val deleteScanHintText: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -605202961,
                false
            ) @Composable { ->
                Text(label("delete_scan_hint"))
            } as (Composer, Int) -> Unit

            /**
             * Confirm-button content for deleting a scan. deleteScanTitle and deleteScanButtonText
             * show the same delete_scan label in their own slots.
             */
            internal val deleteScanConfirmButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -61751433,
                false
            ) @Composable { scope: RowScope ->
                Text(label("delete_scan"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Dialog title form of the delete_scan label, which takes no receiver.
             */
            internal val deleteScanTitle: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -841372784,
                false
            ) @Composable { ->
                Text(text = label("delete_scan"))
            } as (Composer, Int) -> Unit

            /**
             * List item that composes DecoderPanel with no arguments.
             */
            internal val decoderPanelItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1146433221,
                false
            ) @Composable { scope: LazyItemScope ->
                DecoderPanel()
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * List item that calls TidPanel with no arguments. The inspector's memory view instead
             * passes a TID and simulated = true.
             */
            internal val tidPanelItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                1112399666,
                false
            ) @Composable { scope: LazyItemScope ->
                TidPanel()
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * List item that composes EncoderPanel with no arguments.
             */
            internal val encoderPanelItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                544427443,
                false
            ) @Composable { scope: LazyItemScope ->
                EncoderPanel()
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * Field label that shows the benchmark_target label.
             */
            internal val benchmarkTargetLabel: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                846210220,
                false
            ) @Composable { ->
                Text(text = label("benchmark_target"))
            } as (Composer, Int) -> Unit

            /**
             * Method button content that shows the compare_sessions label.
             */
            internal val compareSessionsButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1997349148,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("compare_sessions"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Button content that shows the runSweep label.
             */
            internal val runSweepButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -2101421971,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("runSweep"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Field label that shows the conditions label.
             */
            internal val conditionsLabel: (Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -332330877,
                false
            ) @Composable { ->
                Text(text = label("conditions"))
            } as (Composer, Int) -> Unit

            /**
             * Method button content that shows the compare_modes label.
             */
            internal val compareModesButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -654145861,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("compare_modes"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * Button content that shows the cancel_benchmark label.
             */
            internal val cancelBenchmarkButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1141613563,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("cancel_benchmark"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * History header drawn in the theme's titleLarge text style.
             */
            internal val historyHeaderItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -1159489226,
                false
            ) @Composable { scope: LazyItemScope ->
                Text(text = label("history"), style = MaterialTheme.typography.titleLarge)
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * List item shown in place of the history when there are no sessions.
             */
            internal val noSessionsItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                1882764689,
                false
            ) @Composable { scope: LazyItemScope ->
                Text(text = label("noSessions"))
            } as (LazyItemScope, Composer, Int) -> Unit

            /**
             * Button content that shows the delete_scan label.
             */
            internal val deleteScanButtonText: (RowScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                -719266553,
                false
            ) @Composable { scope: RowScope ->
                Text(text = label("delete_scan"))
            } as (RowScope, Composer, Int) -> Unit

            /**
             * A 16 dp spacer item, larger than the 12 dp smallSpacerItem.
             */
            internal val bottomSpacerItem: (LazyItemScope, Composer, Int) -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
                1619860759,
                false
            ) @Composable { scope: LazyItemScope ->
                Spacer(Modifier.height(16.dp))
            } as (LazyItemScope, Composer, Int) -> Unit
}
