/*
 * Reusable Compose pieces for a settings and metrics screen: a full-row switch, a titled card
 * panel, a title/value metric, a pair of metrics that picks a row or column layout from available
 * width and font scale, and a sparkline with a caption. MetricPair lays out two Metric calls, and
 * Sparkline resolves its empty-state and caption texts through label, which throws when a key is
 * absent from stringIds.
 */
package eu.milerio.inspector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The whole row is the toggle target, with at least 48dp height, and its merged semantics let
 * accessibility services announce the title and the switch as one switch.
 */
@Composable
fun SettingToggle(title: String, checked: Boolean, change: (Boolean) -> Unit, enabled: Boolean = true) {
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
        // Passing null makes the Switch display-only, so taps reach only the row's toggleable and
        // the change callback fires once per tap.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
fun MetricPair(firstTitle: String, firstValue: String, secondTitle: String, secondValue: String) {
    // A font scale above 1.3 counts as large text; at 1.5 and 400dp wide the pair stacks, while at
    // 1.0 it stays in a row.
    val largeText = LocalDensity.current.fontScale > 1.3f
    BoxWithConstraints {
        // Stack vertically on narrow screens, or on medium screens with enlarged text
        if (maxWidth < 360.dp || (maxWidth < 600.dp && largeText)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Metric(firstTitle, firstValue, Modifier.fillMaxWidth())
                Metric(secondTitle, secondValue, Modifier.fillMaxWidth())
            }
        } else {
            // Each metric gets weight 1, so the two split the row's width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Metric(firstTitle, firstValue, Modifier.weight(1f))
                Metric(secondTitle, secondValue, Modifier.weight(1f))
            }
        }
    }
}

/**
 * The text of a string key; every key given here must be in stringIds.
 */
@Composable
fun label(key: String): String = stringResource(stringIds.getValue(key))

/**
 * The caller's content runs in the padded column's scope, below the title and spaced 8dp apart.
 */
@Composable
fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
fun Metric(title: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(title, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * A line of the values from oldest to newest, scaled between their minimum and maximum.
 */
@Composable
fun Sparkline(values: List<Double>) {
    // Returning here matters because min() and max() throw on an empty list.
    if (values.isEmpty()) {
        Text(label("chart_empty"), style = MaterialTheme.typography.bodySmall)
        return
    }
    val color = MaterialTheme.colorScheme.primary
    val low = values.min()
    val high = values.max()
    Canvas(Modifier.fillMaxWidth().height(64.dp)) {
        // If every value is equal, the span would be zero and divide by zero; with 1.0 instead,
        // every point lands at the bottom edge.
        val span = (high - low).takeIf { it > 0.0 } ?: 1.0
        // Points spread evenly across the width: 5 values on 300px give a step of 75, so x runs 0,
        // 75, 150, 225, 300.
        val step = if (values.size > 1) size.width / (values.size - 1) else 0f
        val path = Path()
        values.forEachIndexed { index, value ->
            val point = Offset(index * step, (size.height * (1 - (value - low) / span)).toFloat())
            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
    }
    // toInt truncates, so 12.9 is shown as 12.
    Text(
        "${label("chart_latest")}: ${values.last().toInt()}/s · ${label("chart_range")}: ${low.toInt()}–${high.toInt()}/s",
        style = MaterialTheme.typography.bodySmall,
    )
}
