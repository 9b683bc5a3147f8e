/*
 * Entry activity that draws behind transparent system bars and hosts the Compose UI, with
 * TvKnopkaApp wrapped in KnopkaTheme.
 */
package com.elrevel.knopka

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.elrevel.knopka.ui.TvKnopkaApp
import com.elrevel.knopka.ui.theme.KnopkaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark style with a transparent color gives light bar icons over the app's own
        // background; it is set before setContent, so the first frame is already edge to edge.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            KnopkaTheme {
                TvKnopkaApp()
            }
        }
    }
}
