/*
 * Shows the Inspector Compose screen backed by an InspectorModel that viewModels keeps across
 * configuration changes, and stops that model on every onStop before the superclass call.
 */
package eu.milerio.inspector

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val model: InspectorModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { Inspector(model) }
    }

    override fun onStop() {
        model.stop(true)
        super.onStop()
    }
}
