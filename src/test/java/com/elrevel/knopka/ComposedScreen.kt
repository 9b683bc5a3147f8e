/*
 * Test helper that drives MainActivity through its Compose semantics tree. launch records each
 * activity controller so that closeAll can take them down after the test. texts, values and press
 * walk the unmerged tree found under the activity's decor view. Robolectric's main looper runs
 * posted work only when idled. So press, waitUntil and idle step it, and a caller must wait or
 * idle before reading results that background work produces.
 */
package com.elrevel.knopka

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import com.elrevel.knopka.vpn.VpnSessionLog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Reads and presses the composed screen through its semantics tree, and waits as the host would. */
object ComposedScreen {
    /**
     * Shared across tests in the process; closeAll empties it.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Starts MainActivity as Android does when the user opens the app. */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()

    /**
     * Closes the launched screens, so that no coroutine of theirs resumes after the test: the next test's main
     * looper would lose its dispatch.
     */
    fun closeAll() {
        // Steps follow the lifecycle order: pause, then stop, then destroy.
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        idle()
    }

    fun texts(activity: Activity): List<String> = nodes(root(activity)).flatMap(::ownTexts)

    /** The values the screen's nodes give [key], e.g. a progress bar's range. */
    fun <T> values(activity: Activity, key: SemanticsPropertyKey<T>): List<T> =
        nodes(root(activity)).mapNotNull { it.config.getOrNull(key) }

    /** Presses the innermost clickable node that holds [text], as a D-pad centre press on it does. */
    fun press(activity: Activity, text: String) {
        // nodes lists parents before children, so last picks the deepest matching clickable node.
        // If nothing matches, last throws.
        val node = nodes(root(activity)).last { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && nodes(node).any { text in ownTexts(it) }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling afterwards runs the recomposition and the work the click posted.
        idle()
    }

    /** Runs the main looper, letting background work land, until [done] holds (real time, 10 s at most). */
    fun waitUntil(done: () -> Boolean) {
        // The deadline uses the wall clock rather than Robolectric's, so real background threads
        // get up to 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // On timeout, check throws with the VPN session log attached.
            check(System.currentTimeMillis() < end) { "timed out; session log:\n" + VpnSessionLog.entries.value.joinToString("\n") }
            idle()
            // Sleeping hands time to background threads between looper runs.
            Thread.sleep(20)
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun root(activity: Activity): SemanticsNode {
        // Depth-first search for the Compose view that exposes the test root.
        fun find(view: View): ViewRootForTest? = when (view) {
            is ViewRootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The unmerged tree keeps each text on its own node, which ownTexts relies on.
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * Pre-order listing: a node comes before its whole subtree.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun ownTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
}
