/*
 * Draws the TV VPN screen: a title, a power toggle row that shows how long the connection has been
 * up, an optional app-update row with a progress bar, and the last characters of the app id. A
 * toggle press goes to onToggle, which either stops the VPN or goes through requestConnectOrFetch.
 * That path fetches configs only when none is stored, then calls connect, which asks for VPN
 * consent through a launcher or starts the service directly. An update press goes to runAppUpdate,
 * which refreshes configs, installs the APK and writes download progress into shared Compose
 * state. The fetching and updating flags live in TvScreen and are passed down as getter and setter
 * lambdas, so coroutines always read the current value rather than a captured copy.
 */
package com.elrevel.knopka.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.elrevel.knopka.data.AppApkInstall
import com.elrevel.knopka.data.AppApkUpdater
import com.elrevel.knopka.data.VpnConfigUpdater
import com.elrevel.knopka.data.VpnSettingsStore
import com.elrevel.knopka.ui.state.ConnectionState
import com.elrevel.knopka.ui.theme.KnopkaColors
import com.elrevel.knopka.ui.theme.knopkaScreenBackground
import com.elrevel.knopka.ui.theme.knopkaScreenInsets
import com.elrevel.knopka.ui.theme.knopkaTitleTextStyle
import com.elrevel.knopka.ui.theme.rememberKnopkaTitleFontFamily
import com.elrevel.knopka.vpn.KnopkaVpnService
import com.elrevel.knopka.vpn.VpnConnect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root composable of the TV screen. Connection state and the connect time come from flows on
 * KnopkaVpnService, so the toggle follows the service even when the service was started or stopped
 * from somewhere else.
 */
@Composable
fun TvScreen(settingsStore: VpnSettingsStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connection by KnopkaVpnService.connectionState.collectAsState()
    val connectedSinceElapsedMs by KnopkaVpnService.connectedSinceElapsedMs.collectAsState()
    // Keyed on settingsStore, so the label is computed again only for a new store instance; an id
    // shorter than four characters is shown whole.
    val appKeyLabel = remember(settingsStore) { settingsStore.appId().takeLast(4) }

    // fetching blocks repeated config fetches from the toggle, and updating blocks repeated app
    // updates; they are separate, so an update can run during a connect fetch.
    var fetching by remember { mutableStateOf(false) }
    var updating by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate so runAppUpdate can write it from a
    // coroutine outside composition; null means the progress is unknown.
    val downloadProgressState = remember { mutableStateOf<AppApkUpdater.DownloadProgress?>(null) }
    val downloadProgress by downloadProgressState
    // Read from the store only at first composition; after that it changes through the
    // refreshAvailable callbacks and the lifecycle effect below.
    val updateAvailableState = remember { mutableStateOf(settingsStore.hasApkUpdateAvailable()) }
    var updateAvailable by updateAvailableState
    val powerFocus = remember { FocusRequester() }

    // Runs once, so D-pad focus starts on the power row that this requester is attached to.
    LaunchedEffect(Unit) {
        powerFocus.requestFocus()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // Rechecks the update flag each time the screen returns to STARTED, and again 1.5 s later,
        // so a flag changed elsewhere or by the launch fetch shows up. Collection stops below STARTED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            checkUpdateAfterDelay(settingsStore, updateAvailableState)
        }
    }

    // Receives the result of the system VPN consent screen; only an approval starts the VPN, and a
    // cancel leaves the state OFF with no other action.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            VpnConnect.start(context, settingsStore)
        }
    }
    // The result code is ignored and the install permission is read directly. Below API 26 nothing
    // happens. The empty trailing lambda means a second refusal does not open the settings screen
    // again, so it cannot loop.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { _ ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.packageManager.canRequestPackageInstalls()
        ) {
            runAppUpdate(
                scope = scope,
                settingsStore = settingsStore,
                context = context,
                getUpdating = { updating },
                setUpdating = { updating = it },
                downloadProgress = downloadProgressState,
                refreshAvailable = { updateAvailable = it },
            ) { }
        }
    }

    // The row stays visible while an update runs even if a refresh inside runAppUpdate clears the
    // flag, so the progress bar is not removed mid-download.
    val showAppUpdateRow = updateAvailable || updating
    val titleFontFamily = rememberKnopkaTitleFontFamily()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .knopkaScreenBackground()
            .knopkaScreenInsets(),
    ) {
        // Distance from the top to a 180 dp anchor centred vertically; the title sits halfway into
        // that gap. With maxHeight 720 dp: 360 − 90 = 270, so topPadding is 135 dp. On very short
        // screens both values clamp to 0.
        val topGap =
            (maxHeight / 2 - TitleAnchorSize / 2)
                .coerceAtLeast(0.dp)
        val topPadding = (topGap / 2).coerceAtLeast(0.dp)
        Text(
            text = "K N O P K A  T V",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = topPadding),
            color = KnopkaColors.Muted,
            style = knopkaTitleTextStyle(
                base = MaterialTheme.typography.displayLarge,
                fontFamily = titleFontFamily,
            ),
            textAlign = TextAlign.Center,
        )

        // IntrinsicSize.Max makes the column as wide as its widest child, so the fillMaxWidth rows
        // below all share that width.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .width(IntrinsicSize.Max),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TvPowerRow(
                state = connection,
                connectedSinceElapsedMs = connectedSinceElapsedMs,
                requester = powerFocus,
                onCheckedChange = {
                    onToggle(
                        context = context,
                        settingsStore = settingsStore,
                        connection = connection,
                        fetchingGetter = { fetching },
                        fetchingSetter = { fetching = it },
                        scope = scope,
                        permissionLauncher = permissionLauncher,
                        refreshAvailable = { updateAvailable = it },
                    )
                },
            )
            if (showAppUpdateRow) {
                Spacer(Modifier.height(20.dp))
                TvUpdateRow(
                    updating = updating,
                    onClick = {
                        runAppUpdate(
                            scope = scope,
                            settingsStore = settingsStore,
                            context = context,
                            getUpdating = { updating },
                            setUpdating = { updating = it },
                            downloadProgress = downloadProgressState,
                            refreshAvailable = { updateAvailable = it },
                        ) {
                            // If the helper returns null, no settings screen opens and the install
                            // is simply not done.
                            AppApkUpdater.unknownSourcesSettingsIntent(context)?.let { intent ->
                                installPermissionLauncher.launch(intent)
                            }
                        }
                    },
                )
                // This fixed-height slot is reserved whenever the update row is shown. Because the
                // column is centred, the bar appearing or disappearing would otherwise move both
                // rows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(TvUpdateProgressHeight)
                        .padding(top = TvUpdateProgressTopPadding),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    if (updating) {
                        TvUpdateProgress(downloadProgress)
                    }
                }
            }
        }
        Text(
            text = appKeyLabel,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 36.dp),
            color = KnopkaColors.Muted,
            fontSize = 16.sp,
        )
    }
}

/**
 * Used as the label when the VPN is off, and as an invisible width reference in both row types so
 * they measure the same.
 */
private val TvLabelWidthLock = "Включить"
private val TitleAnchorSize = 180.dp
private val TvAccentBlue = Color(0xFF5B8CFF)
private val TvUpdateProgressHeight = 44.dp
private val TvUpdateProgressTopPadding = 8.dp

/**
 * Copies the store's current update flag into the caller's state through the callback.
 */
internal fun refreshUpdateAvailable(settingsStore: VpnSettingsStore, refreshAvailable: (Boolean) -> Unit) {
    refreshAvailable(settingsStore.hasApkUpdateAvailable())
}

/**
 * Runs one app-update attempt in scope. onUnknownSourcesNeeded is handed to AppApkInstall for the
 * case where the app may not install packages.
 */
private fun runAppUpdate(
    scope: CoroutineScope,
    settingsStore: VpnSettingsStore,
    context: Context,
    getUpdating: () -> Boolean,
    setUpdating: (Boolean) -> Unit,
    downloadProgress: MutableState<AppApkUpdater.DownloadProgress?>,
    refreshAvailable: (Boolean) -> Unit,
    onUnknownSourcesNeeded: () -> Unit,
) {
    // A second call while an update is already running is ignored.
    if (getUpdating()) {
        return
    }
    scope.launch {
        setUpdating(true)
        try {
            // Configs are fetched first, so the update flag and the saved APK URL checked below
            // are current.
            VpnConfigUpdater.fetchConfigs(settingsStore)
            refreshUpdateAvailable(settingsStore, refreshAvailable)
            // The install runs when either the flag is set or a saved APK URL exists; if neither
            // holds, the coroutine just resets state.
            if (settingsStore.hasApkUpdateAvailable() || settingsStore.savedApkUrl().isNotEmpty()) {
                AppApkInstall.run(
                    context = context,
                    store = settingsStore,
                    onProgress = { progress -> onDownloadProgress(progress, downloadProgress) },
                    onUnknownSourcesNeeded = onUnknownSourcesNeeded,
                )
            }
        } finally {
            // Runs on success, on failure and on cancellation. Progress is cleared so the next run
            // starts indeterminate, and the flag is read again so the row hides if the install
            // cleared it.
            downloadProgress.value = null
            setUpdating(false)
            refreshUpdateAvailable(settingsStore, refreshAvailable)
        }
    }
}

/**
 * Acts on the connection state captured when the lambda was built. Both CONNECTING and ON stop the
 * VPN, so a press during connecting cancels it.
 */
private fun onToggle(
    context: Context,
    settingsStore: VpnSettingsStore,
    connection: ConnectionState,
    fetchingGetter: () -> Boolean,
    fetchingSetter: (Boolean) -> Unit,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    refreshAvailable: (Boolean) -> Unit,
) {
    when (connection) {
        ConnectionState.OFF -> {
            // Presses while a config fetch runs do nothing, so the fetch cannot be started twice.
            if (fetchingGetter()) return
            requestConnectOrFetch(
                settingsStore = settingsStore,
                scope = scope,
                context = context,
                permissionLauncher = permissionLauncher,
                fetchingGetter = fetchingGetter,
                fetchingSetter = fetchingSetter,
                refreshAvailable = refreshAvailable,
            )
        }
        ConnectionState.CONNECTING, ConnectionState.ON -> VpnConnect.stop(context, settingsStore)
    }
}

private fun requestConnectOrFetch(
    settingsStore: VpnSettingsStore,
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    fetchingGetter: () -> Boolean,
    fetchingSetter: (Boolean) -> Unit,
    refreshAvailable: (Boolean) -> Unit,
) {
    // A stored config skips the network fetch and connects at once.
    if (settingsStore.hasVpnConfig()) {
        connect(context, permissionLauncher, settingsStore)
        return
    }

    if (fetchingGetter()) {
        return
    }

    // Fetches configs and connects only if a config is present afterwards; otherwise the switch
    // stays off with no message. fetching is reset in finally even if the fetch throws.
    scope.launch {
        fetchingSetter(true)
        try {
            VpnConfigUpdater.fetchConfigs(settingsStore)
            refreshUpdateAvailable(settingsStore, refreshAvailable)
            if (settingsStore.hasVpnConfig()) {
                connect(context, permissionLauncher, settingsStore)
            }
        } finally {
            fetchingSetter(false)
        }
    }
}

private fun connect(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    settingsStore: VpnSettingsStore,
) {
    // A non-null intent means the user has not yet granted VPN consent. The launcher callback in
    // TvScreen starts the VPN once it is approved.
    val vpnIntent = KnopkaVpnService.prepareIntent(context)
    if (vpnIntent != null) {
        permissionLauncher.launch(vpnIntent)
    } else {
        VpnConnect.start(context, settingsStore)
    }
}

/**
 * Returns whole seconds since connectedSinceElapsedMs, where 0 means not connected. The state is
 * recreated for each new timestamp with its first value already computed, so a new connection does
 * not briefly show a stale count. It ticks only while the lifecycle is at least STARTED.
 */
@Composable
private fun rememberTvElapsedSeconds(connectedSinceElapsedMs: Long): Long {
    val elapsedSeconds = remember(connectedSinceElapsedMs) {
        val initialSeconds =
            if (connectedSinceElapsedMs != 0L) tvElapsedSecondsSince(connectedSinceElapsedMs) else 0L
        mutableLongStateOf(initialSeconds)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(connectedSinceElapsedMs, lifecycleOwner) {
        // No timestamp means no connection; the count resets and no ticking loop is started.
        if (connectedSinceElapsedMs == 0L) {
            elapsedSeconds.longValue = 0L
            return@LaunchedEffect
        }
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            updateElapsedSeconds(connectedSinceElapsedMs, elapsedSeconds)
        }
    }
    return elapsedSeconds.longValue
}

/**
 * Splits the seconds into hours, minutes and seconds: 3725 gives 01:02:05. Hours do not wrap at
 * 24, so 90000 gives 25:00:00.
 */
private fun formatTvDuration(totalSeconds: Long): String {
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * Integer division drops partial seconds: since 10 000 ms and now 12 999 ms gives 2. A start time
 * later than now clamps to 0 instead of going negative.
 */
internal fun tvElapsedSecondsSince(
    connectedSinceElapsedMs: Long,
    nowElapsedMs: Long = SystemClock.elapsedRealtime(),
): Long = ((nowElapsedMs - connectedSinceElapsedMs) / 1000L).coerceAtLeast(0L)

@Composable
private fun TvPowerRow(
    state: ConnectionState,
    connectedSinceElapsedMs: Long,
    onCheckedChange: (Boolean) -> Unit,
    requester: FocusRequester? = null,
) {
    val elapsedSeconds = rememberTvElapsedSeconds(connectedSinceElapsedMs)
    // CONNECTING also counts as checked, so the switch turns on as soon as a connect begins. The
    // label then shows a duration, which reads 00:00:00 while the timestamp is 0.
    val checked = state != ConnectionState.OFF
    val label = if (checked) formatTvDuration(elapsedSeconds) else TvLabelWidthLock
    TvToggleRow(
        label = label,
        checked = checked,
        onCheckedChange = onCheckedChange,
        requester = requester,
    )
}

/**
 * Shows a determinate bar when the download reports a fraction and an indeterminate animated bar
 * otherwise, including when progress is null.
 */
@Composable
private fun TvUpdateProgress(progress: AppApkUpdater.DownloadProgress?) {
    val fraction = progress?.fraction
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (fraction != null) {
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth(),
                color = KnopkaColors.Foreground,
                trackColor = KnopkaColors.FieldBorder,
            )
        } else {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = KnopkaColors.Foreground,
                trackColor = KnopkaColors.FieldBorder,
            )
        }
    }
}

@Composable
private fun TvUpdateRow(updating: Boolean, onClick: () -> Unit) {
    // While updating, the row can be neither focused nor clicked, so repeat presses never reach
    // runAppUpdate. The border is drawn after clickable, so it frames the same area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .focusable(enabled = !updating)
            .clickable(enabled = !updating) { onClick() }
            .border(2.dp, TvAccentBlue),
        contentAlignment = Alignment.Center,
    ) {
        // Invisible copy of the toggle row so both rows get the same size
        Row(
            modifier = Modifier
                .alpha(0f)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = TvLabelWidthLock,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
            )
            Spacer(Modifier.width(48.dp))
            Switch(
                checked = false,
                onCheckedChange = null,
                enabled = false,
                modifier = Modifier.focusProperties { canFocus = false },
            )
        }
        // Shown on top of the invisible row and centred in the box, so it does not affect the
        // row's size.
        Text(
            text = when {
                updating -> "Обновление…"
                else -> "Обновить"
            },
            color = TvAccentBlue,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The whole row is a single focus stop: a press flips the value through !checked. The switch is
 * removed from focus, but it still takes direct touch and calls the same callback.
 */
@Composable
private fun TvToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    requester: FocusRequester? = null,
    widthLabel: String = TvLabelWidthLock,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (requester != null) {
                    Modifier.focusRequester(requester)
                } else {
                    Modifier
                },
            )
            .focusable()
            .clickable { onCheckedChange(!checked) }
            .border(2.dp, KnopkaColors.FieldBorder)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The box takes the width of the wider of its two texts. This keeps the row from resizing
        // as the duration text changes, and any longer label is clipped rather than wrapped.
        Box(contentAlignment = Alignment.CenterStart) {
            // Invisible label keeps the width stable while the visible label changes
            Text(
                text = widthLabel,
                modifier = Modifier.alpha(0f),
                style = MaterialTheme.typography.titleMedium,
                color = KnopkaColors.Foreground,
                maxLines = 1,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.titleMedium,
                color = KnopkaColors.Foreground,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        Spacer(Modifier.width(48.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.focusProperties { canFocus = false },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = TvAccentBlue,
            ),
        )
    }
}
