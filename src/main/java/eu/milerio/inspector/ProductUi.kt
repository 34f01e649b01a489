package eu.milerio.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The whole row is one accessible switch, so tapping the label toggles it as well.
 */
@Composable
fun SettingToggle(title: String, checked: Boolean, change: (Boolean) -> Unit, enabled: Boolean = true) {
    // The 48dp minimum height keeps the row a comfortable touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .semantics(mergeDescendants = true) {}
            .toggleable(checked, enabled, role = Role.Switch, onValueChange = change),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f))
        // The row owns the click; a null handler keeps the Switch from handling taps or announcing
        // itself separately.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
fun MetricPair(firstTitle: String, firstValue: String, secondTitle: String, secondValue: String) {
    // A font scale above 1.3 counts as enlarged text.
    val largeText = LocalDensity.current.fontScale > 1.3f
    BoxWithConstraints {
        // Stack vertically on narrow screens, or on medium screens with enlarged text
        if (maxWidth < 360.dp || (maxWidth < 600.dp && largeText)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Metric(firstTitle, firstValue, Modifier.fillMaxWidth())
                Metric(secondTitle, secondValue, Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Equal weights give each metric half of the width left after the 12dp gap.
                Metric(firstTitle, firstValue, Modifier.weight(1f))
                Metric(secondTitle, secondValue, Modifier.weight(1f))
            }
        }
    }
}
