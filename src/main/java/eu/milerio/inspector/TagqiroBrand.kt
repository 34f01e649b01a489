/*
 * Holds the brand palette and maps it onto Material 3 colour schemes. colors(dark) assigns the
 * same named colours to every role it sets, for either a dark or a light theme. Roles it leaves
 * out keep the library defaults. A muted cyan and a font family built from one bundled font
 * resource sit beside it at top level.
 */
package eu.milerio.inspector

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * The palette values are plain constants that both schemes reference, so changing one recolours
 * every role that uses it.
 */
internal object TagqiroBrand {
    val mint = Color(0xFF00E5C8)
    val cyan = Color(0xFF00BFFF)
    val white = Color(0xFFFFFFFF)
    val navy = Color(0xFF061326)
    val navyDeep = Color(0xFF030D1D)

    val surfaceDark = Color(0xFF102337)
    val secondaryDark = Color(0xFFB4BDCD)
    val canvasLight = Color(0xFFF4F8FC)
    val secondaryLight = Color(0xFF46566B)
    val accessibleTeal = Color(0xFF006C72)

    /**
     * Builds a new scheme on each call; the flag only decides which of the two role mappings below
     * is used.
     */
    fun colors(dark: Boolean): ColorScheme =
        if (dark) {
            // In dark mode, mint and cyan carry the accents with navy text on them. The container
            // surfaces collapse to surfaceDark, stepping down to navy and navyDeep only for the
            // Low and Lowest containers.
            darkColorScheme(
                primary = mint,
                onPrimary = navy,
                primaryContainer = surfaceDark,
                onPrimaryContainer = mint,
                secondary = cyan,
                onSecondary = navy,
                secondaryContainer = navy,
                onSecondaryContainer = cyan,
                tertiary = mint,
                onTertiary = navy,
                tertiaryContainer = mint,
                onTertiaryContainer = navy,
                background = navyDeep,
                onBackground = white,
                surface = surfaceDark,
                onSurface = white,
                surfaceVariant = surfaceDark,
                onSurfaceVariant = secondaryDark,
                surfaceTint = mint,
                outline = secondaryDark,
                surfaceContainer = surfaceDark,
                surfaceContainerHigh = surfaceDark,
                surfaceContainerHighest = surfaceDark,
                surfaceContainerLow = navy,
                surfaceContainerLowest = navyDeep,
            )
        } else {
            // In light mode, accessibleTeal with white text serves as primary, secondary and
            // tertiary. Mint and cyan appear only as container fills under navy text.
            lightColorScheme(
                primary = accessibleTeal,
                onPrimary = white,
                primaryContainer = mint,
                onPrimaryContainer = navy,
                secondary = accessibleTeal,
                onSecondary = white,
                secondaryContainer = cyan,
                onSecondaryContainer = navy,
                tertiary = accessibleTeal,
                onTertiary = white,
                tertiaryContainer = mint,
                onTertiaryContainer = navy,
                background = canvasLight,
                onBackground = navy,
                surface = white,
                onSurface = navy,
                surfaceVariant = canvasLight,
                onSurfaceVariant = secondaryLight,
                surfaceTint = accessibleTeal,
                outline = secondaryLight,
                surfaceContainer = canvasLight,
                surfaceContainerHigh = canvasLight,
                surfaceContainerHighest = canvasLight,
                surfaceContainerLow = canvasLight,
                surfaceContainerLowest = white,
            )
        }
}

/** A muted cyan for secondary actions. */
internal val DampedCyan = Color(0xFF3A8FA3)

internal val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))
