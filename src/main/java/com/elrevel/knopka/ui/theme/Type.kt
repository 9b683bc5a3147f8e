package com.elrevel.knopka.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale; the title font is applied on top of it where it is used. */
val Typography = Typography()
