/*
 * Walks MainActivity's five destinations in a fixed 411×891 dp xxhdpi window and saves a PNG
 * screenshot of each to target/screens, one file per destination name. Each destination is opened
 * by clicking its nav_ tagged node and letting the UI settle before the capture. NATIVE graphics
 * mode is what gives captureToImage real pixels. Nothing is asserted.
 */
package eu.milerio.inspector

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app and writes one picture of each destination to target/screens/. Not part of the
 * default test run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartExample {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun writeScreens() {
        // mkdirs makes the folder if it is missing; an existing folder is reused and old files of
        // the same name are overwritten.
        val folder = File("target/screens").apply { mkdirs() }
        listOf("home", "inventory", "find", "analyze", "settings").forEach { destination ->
            compose.onNodeWithTag("nav_$destination").performClick()
            compose.waitForIdle()
            File(folder, "$destination.png").outputStream().use {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }
}
