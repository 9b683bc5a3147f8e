/*
 * Converts colors given in OKLCH to sRGB Compose colors. oklch turns polar hue and chroma into the
 * Oklab a/b axes, then oklabToColor maps Oklab through the cubed LMS space to linear RGB and
 * gamma-encodes each channel. The functions are pure and share no state.
 */
package com.elrevel.knopka.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Converts an OKLCH color to an sRGB Jetpack Compose [Color].
 *
 * @param chroma chroma in native OKLCH values (e.g. 0.15), NOT percentage
 * @param hueDeg hue in degrees (e.g. 315)
 */
fun oklch(
    lightness: Float,
    chroma: Float,
    hueDeg: Float,
    alpha: Float = 1f,
): Color {
    // Converts polar to Cartesian: chroma 0 gives a = b = 0, a neutral gray whatever the hue.
    val hRad = Math.toRadians(hueDeg.toDouble())
    val a = chroma * cos(hRad).toFloat()
    val b = chroma * sin(hRad).toFloat()
    return oklabToColor(lightness, a, b, alpha)
}

/**
 * The L, a and b inputs are mixed into cube-rooted LMS values; with a = b = 0 all three equal L,
 * so L = 1 gives linear RGB close to 1, 1, 1.
 */
private fun oklabToColor(L: Float, a: Float, b: Float, alpha: Float): Color {
    val lPrime = L + 0.3963377774f * a + 0.2158037573f * b
    val mPrime = L - 0.1055613458f * a - 0.0638541728f * b
    val sPrime = L - 0.0894841775f * a - 1.2914855480f * b

    // Cubing undoes the cube root, giving linear LMS before the matrix to linear sRGB.
    val l = lPrime.toDouble().pow(3.0).toFloat()
    val m = mPrime.toDouble().pow(3.0).toFloat()
    val s = sPrime.toDouble().pow(3.0).toFloat()

    val rLinear = 4.0767416621f * l - 3.3077115913f * m + 0.2309699292f * s
    val gLinear = -1.2684380046f * l + 2.6097574011f * m - 0.3413193965f * s
    val bLinear = -0.0041960863f * l - 0.7034186147f * m + 1.7076147010f * s

    fun encode(c: Float): Float {
        // Out-of-gamut channels, which can be negative or above 1, are clipped here, so a hue may
        // shift at high chroma.
        val v = c.coerceIn(0f, 1f)
        // This is the sRGB transfer curve: linear below the threshold, a 1/2.4 power above it.
        return if (v <= 0.0031308f) {
            v * 12.92f
        } else {
            1.055f * v.pow(1f / 2.4f) - 0.055f
        }
    }

    return Color(
        red = encode(rLinear),
        green = encode(gLinear),
        blue = encode(bLinear),
        alpha = alpha,
    )
}
