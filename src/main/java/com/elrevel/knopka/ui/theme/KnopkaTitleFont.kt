/*
 * Loads the bundled title typeface and builds text styles from it. A caller remembers the family
 * once, then passes it to knopkaTitleTextStyle for each style.
 */
package com.elrevel.knopka.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat

import com.elrevel.knopka.R

@Composable
fun rememberKnopkaTitleFontFamily(): FontFamily {
    val context = LocalContext.current
    // The remember call has no keys, so the font is loaded once per call site and is not reloaded
    // if the context changes.
    return remember {
        val typeface = ResourcesCompat.getFont(context, R.font.knopka_title)
        // If getFont returns null, the default family is used so that text still renders.
        typeface?.let { FontFamily(it) } ?: FontFamily.Default
    }
}

/**
 * Копия [base] со шрифтом заголовка: [FontWeight.Normal], без синтеза начертания.
 */
fun knopkaTitleTextStyle(base: TextStyle, fontFamily: FontFamily): TextStyle =
    base.copy(
        fontWeight = FontWeight.Normal,
        fontSynthesis = FontSynthesis.None,
        fontFamily = fontFamily,
    )
