/*
 * The three connection phases the UI tells apart: off, connecting and on.
 */
package com.elrevel.knopka.ui.state

enum class ConnectionState {
    OFF,
    CONNECTING,
    ON,
}
