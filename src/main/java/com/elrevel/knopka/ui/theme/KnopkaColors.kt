/*
 * Fixed OKLCH colour tokens, created once on first use of the object. They cover backgrounds,
 * text, the off and connecting button states, fields, menu sheets, and neutral, success and error
 * actions.
 */
package com.elrevel.knopka.ui.theme

object KnopkaColors {
    val Background = oklch(0.07f, 0.008f, 270f)
    val Foreground = oklch(0.94f, 0.01f, 250f)
    val Muted = oklch(0.72f, 0.02f, 260f)
    /**
     * The top value is lighter than the bottom one: 0.09 against 0.05.
     */
    val ScreenTop = oklch(0.09f, 0.012f, 270f)
    val ScreenBottom = oklch(0.05f, 0.008f, 265f)

    /**
     * Zero chroma at lightness 1 gives white, here at 14% alpha.
     */
    val BorderOff = oklch(1f, 0f, 0f, 0.14f)
    val IconOff = oklch(0.58f, 0.02f, 260f)
    val ShadowOff = oklch(0f, 0f, 0f, 0.55f)

    /**
     * From centre to edge, lightness falls from 0.11 to 0.05 and alpha from 0.72 to 0.38.
     */
    val ButtonBgCenter = oklch(0.11f, 0.02f, 270f, 0.72f)
    val ButtonBgMid = oklch(0.08f, 0.01f, 270f, 0.55f)
    val ButtonBgEdge = oklch(0.05f, 0.01f, 270f, 0.38f)

    val BorderConnecting = oklch(0.7f, 0.04f, 260f, 0.45f)
    val IconConnecting = oklch(0.78f, 0.02f, 260f)
    val InsetConnecting = oklch(0.6f, 0.03f, 260f, 0.15f)
    val GlowConnectingCenter = oklch(0.55f, 0.02f, 260f, 0.35f)
    val GlowConnectingMid = oklch(0.42f, 0.015f, 260f, 0.12f)

    val FieldBackground = oklch(0.22f, 0.014f, 270f, 0.95f)
    val MenuSheetBackground = oklch(0.28f, 0.014f, 270f, 0.96f)
    val FieldBorder = oklch(1f, 0f, 0f, 0.18f)
    val FieldBorderFocused = oklch(1f, 0f, 0f, 0.32f)
    val FieldSupporting = oklch(0.68f, 0.02f, 260f)

    val ActionBackground = oklch(0.24f, 0.015f, 270f)
    val ActionBorder = oklch(1f, 0f, 0f, 0.18f)

    /**
     * Success uses hue 158, close to the Green palette, and error uses hue 25.
     */
    val ActionSuccessBackground = oklch(0.16f, 0.04f, 158f, 0.55f)
    val ActionSuccessBorder = oklch(0.58f, 0.14f, 158f, 0.75f)
    val ActionSuccessText = oklch(0.78f, 0.12f, 158f)

    val ActionErrorBackground = oklch(0.16f, 0.04f, 25f, 0.45f)
    val ActionErrorBorder = oklch(0.58f, 0.16f, 25f, 0.7f)
    val ActionErrorText = oklch(0.78f, 0.14f, 25f)
}
