/*
 * Holds fixed pieces of settings-screen content as composable lambdas, each built once when the
 * object is first used and then passed by reference to the screens that need it. Most of them only
 * show the text returned by label for a given key. Some are extension lambdas on RowScope,
 * ColumnScope or LazyItemScope, so they can only be invoked where that receiver is supplied.
 */
package eu.milerio.inspector

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object ComposableSingletonsSettingsUi {
    /**
     * Three separate lambdas show the "delete_all" label, two as RowScope content and one as plain
     * content, so each caller gets the form its slot accepts.
     */
    internal val deleteAllConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(label("delete_all"))
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(label("cancel"))
    }
    internal val deleteAllTitle: @Composable () -> Unit = {
        Text(label("delete_all"))
    }
    internal val deleteAllHintText: @Composable () -> Unit = {
        Text(label("delete_all_hint"))
    }
    /**
     * Shows a literal string, unlike its siblings, so this text does not go through label.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val noticeTitle: @Composable () -> Unit = {
        Text(label("notice"))
    }
    internal val systemSettingsUnavailableText: @Composable () -> Unit = {
        Text(label("system_settings_unavailable"))
    }
    internal val languageSettingsButtonText: @Composable RowScope.() -> Unit = {
        Text(label("language_settings"))
    }
    internal val readerDemoBuildText: @Composable ColumnScope.() -> Unit = {
        Text(label("reader_demo_build"))
    }
    /**
     * The options are remembered inside this body, so they are tied to the composition at the
     * point where the lambda is invoked.
     */
    internal val finderFeedbackContent: @Composable ColumnScope.() -> Unit = {
        FinderFeedbackChoices(rememberFinderFeedbackOptions())
    }
    /**
     * Passes the sibling lambda above as the panel's content by reference instead of repeating its
     * body.
     */
    internal val finderFeedbackItem: @Composable LazyItemScope.() -> Unit = {
        Panel(label("finder_feedback"), finderFeedbackContent)
    }
    internal val demoButtonText: @Composable RowScope.() -> Unit = {
        Text(label("demo"))
    }
    internal val simulateDropButtonText: @Composable RowScope.() -> Unit = {
        Text(label("simulateDrop"))
    }
    internal val deleteAllButtonText: @Composable RowScope.() -> Unit = {
        Text(label("delete_all"))
    }
    internal val appPermissionsButtonText: @Composable RowScope.() -> Unit = {
        Text(label("app_permissions"))
    }
    /**
     * The image spans the full width in a box 112 dp high, and Fit scales it to lie wholly inside
     * that box while keeping its aspect ratio.
     */
    internal val logoPlateImage: @Composable () -> Unit = {
        Image(painterResource(R.drawable.tagqiro_logo_plate), contentDescription = "TAGLENS BY VENDOR.EXAMPLE", modifier = Modifier.fillMaxWidth().height(112.dp), contentScale = ContentScale.Fit)
    }
    internal val websiteSupportButtonText: @Composable RowScope.() -> Unit = {
        Text(label("website_support"))
    }
    /**
     * Adds a fixed 16 dp gap as a lazy-list item.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
