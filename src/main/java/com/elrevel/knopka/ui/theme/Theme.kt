/*
 * Gives the app a dark Material 3 theme and two screen modifiers. KnopkaTheme wraps content in
 * MaterialTheme with a fixed dark scheme, so it has no light variant. knopkaScreenBackground
 * paints a vertical gradient behind a screen, and knopkaScreenInsets pads content clear of the
 * system bars.
 */
package com.elrevel.knopka.ui.theme

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush

/**
 * Only these five roles are set; every other role keeps the darkColorScheme default.
 */
private val DarkColorScheme =
    darkColorScheme(
        background = KnopkaColors.Background,
        onBackground = KnopkaColors.Foreground,
        surface = KnopkaColors.Background,
        onSurface = KnopkaColors.Foreground,
        onSurfaceVariant = KnopkaColors.Muted,
    )

@Composable
fun KnopkaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content,
    )
}

fun Modifier.knopkaScreenBackground(): Modifier =
    drawBehind {
        // The brush has no explicit start or end, so the gradient spans the whole draw area, from
        // ScreenTop at the top to ScreenBottom at the bottom, under the content.
        drawRect(
            brush =
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0.0f to KnopkaColors.ScreenTop,
                        1.0f to KnopkaColors.ScreenBottom,
                    ),
                ),
        )
    }

/**
 * Marked Composable because it reads WindowInsets.systemBars, which needs a composition.
 */
@Composable
fun Modifier.knopkaScreenInsets(): Modifier =
    windowInsetsPadding(WindowInsets.systemBars)
