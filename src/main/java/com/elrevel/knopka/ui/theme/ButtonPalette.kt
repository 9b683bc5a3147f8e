/*
 * Gives each palette its button colours as OKLCH values, rebuilt on every property read. Blue
 * keeps hue 264 throughout, while Green uses hues from 152 to 158.
 */
package com.elrevel.knopka.ui.theme

import androidx.compose.ui.graphics.Color

enum class ButtonPalette {
    Blue,
    Green,
    ;

    val ringColor: Color get() = when (this) {
        Blue -> oklch(0.7f, 0.22f, 264f)
        Green -> oklch(0.68f, 0.2f, 156f)
    }

    /**
     * The icon reuses the ring colour, so changing ringColor also changes the icon.
     */
    val iconColor: Color get() = ringColor

    /**
     * Same lightness, chroma and hue as ringColor, but at 35% alpha.
     */
    val accentGlow: Color get() = when (this) {
        Blue -> oklch(0.7f, 0.22f, 264f, 0.35f)
        Green -> oklch(0.68f, 0.2f, 156f, 0.35f)
    }

    /**
     * Lightness rises from 0.07 at the centre through 0.10 to 0.16 at the edge, and chroma grows
     * with it.
     */
    val dishCenter: Color get() = when (this) {
        Blue -> oklch(0.07f, 0.025f, 258f)
        Green -> oklch(0.07f, 0.022f, 158f)
    }

    val dishMid: Color get() = when (this) {
        Blue -> oklch(0.1f, 0.04f, 264f)
        Green -> oklch(0.10f, 0.035f, 156f)
    }

    val dishEdge: Color get() = when (this) {
        Blue -> oklch(0.16f, 0.07f, 264f)
        Green -> oklch(0.16f, 0.06f, 156f)
    }

    /**
     * The outer glow fades outward; for Blue, lightness goes 0.52, 0.38, 0.28 and alpha goes 0.5,
     * 0.32, 0.12.
     */
    val outerGlowPeak: Color get() = when (this) {
        Blue -> oklch(0.52f, 0.22f, 264f, 0.5f)
        Green -> oklch(0.50f, 0.20f, 156f, 0.48f)
    }

    val outerGlowMid: Color get() = when (this) {
        Blue -> oklch(0.38f, 0.18f, 264f, 0.32f)
        Green -> oklch(0.38f, 0.17f, 154f, 0.3f)
    }

    val outerGlowFar: Color get() = when (this) {
        Blue -> oklch(0.28f, 0.12f, 264f, 0.12f)
        Green -> oklch(0.28f, 0.11f, 152f, 0.11f)
    }
}
