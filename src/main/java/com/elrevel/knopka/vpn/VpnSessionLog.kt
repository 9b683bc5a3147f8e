/*
 * Keeps an in-memory rolling log of timestamped lines, capped at 500, and publishes each change as
 * an immutable list snapshot through a StateFlow. log and clear are synchronized, so appending,
 * trimming and publishing happen as one step against each other. The verbose flag is separate
 * state that log itself never reads.
 */
package com.elrevel.knopka.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object VpnSessionLog {
    private const val MAX_LINES = 500
    private val lines = CopyOnWriteArrayList<String>()
    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    private val _verbose = MutableStateFlow(false)
    val verbose: StateFlow<Boolean> = _verbose.asStateFlow()

    fun setVerbose(value: Boolean) {
        _verbose.value = value
    }

    @Synchronized
    fun log(message: String) {
        // Produces lines such as "[14:03:05.127] message" in 24-hour time.
        val line = "${timestamp()} $message"
        lines.add(line)
        // The oldest lines go first: with 500 stored, adding the 501st removes index 0 once.
        while (lines.size > MAX_LINES) {
            lines.removeAt(0)
        }
        // Publishes a copy, so collectors never see the list change after they receive it.
        _entries.value = lines.toList()
    }

    @Synchronized
    fun clear() {
        lines.clear()
        _entries.value = emptyList()
    }

    private fun timestamp(): String {
        val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        return "[${fmt.format(Date())}]"
    }
}
