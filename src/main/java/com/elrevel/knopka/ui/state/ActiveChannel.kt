/*
 * Two channels, each mapped to its own button palette: primary blue, secondary green.
 */
package com.elrevel.knopka.ui.state

import com.elrevel.knopka.ui.theme.ButtonPalette

enum class ActiveChannel {
    PRIMARY,
    SECONDARY,
    ;

    fun buttonPalette(): ButtonPalette = when (this) {
        PRIMARY -> ButtonPalette.Blue
        SECONDARY -> ButtonPalette.Green
    }
}
