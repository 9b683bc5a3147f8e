package com.elrevel.knopka.vpn

import android.content.Context
import com.elrevel.knopka.data.VpnConfigJson
import go.Seq
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Обёртка над ядром Xray (libv2ray).
 */
object XrayCore {

    private val initialized = AtomicBoolean(false)
    private var controller: CoreController? = null

    // Файлы логов Xray
    private var errorLogFile: File? = null
    private var accessLogFile: File? = null
    private var tailerThread: Thread? = null
    private val tailerStop = AtomicBoolean(false)
    // Пока выставлен, колбэк shutdown() ядра не передаётся в onShutdown
    private val suppressShutdownCallback = AtomicBoolean(false)

    fun init(context: Context) {
        // Only the first call does any work; later calls are ignored, even with a different
        // context.
        if (!initialized.compareAndSet(false, true)) return
        val appCtx = context.applicationContext
        Seq.setContext(appCtx)
        // путь к ассетам (geoip/geosite) — берём внешний или внутренний
        val assetDir = appCtx.getExternalFilesDir("xray") ?: appCtx.getDir("xray", Context.MODE_PRIVATE)
        assetDir.mkdirs()
        // geo-файлы лежат в apk assets — копируем в каталог ядра
        copyGeoAssets(appCtx, assetDir)
        Libv2ray.initCoreEnv(assetDir.absolutePath, "")
        errorLogFile = File(appCtx.filesDir, "xray_error.log")
        accessLogFile = File(appCtx.filesDir, "xray_access.log")
    }

    @Synchronized
    fun start(
        configJson: String,
        tunFd: Int,
        onShutdown: () -> Unit,
        onStatus: (String) -> Unit = {},
        allow: () -> Boolean = { true },
    ): Boolean {
        if (!allow()) return false
        stopInternal(notifyShutdown = false)
        // allow() is checked again because stopping the previous core may take time, and the
        // caller's condition can change meanwhile.
        if (!allow()) return false
        var startedController: CoreController? = null
        return try {
            val callback = object : CoreCallbackHandler {
                override fun startup(): Long = 0
                override fun shutdown(): Long {
                    // stopInternal and the failed-start path raise suppressShutdownCallback around
                    // stopLoop(), so a deliberate silent stop or a failed start does not reach
                    // onShutdown.
                    if (!suppressShutdownCallback.get()) onShutdown()
                    return 0
                }
                override fun onEmitStatus(code: Long, message: String?): Long {
                    if (message != null) onStatus(message)
                    return 0
                }
            }
            val c = Libv2ray.newCoreController(callback)
            startedController = c
            c.startLoop(prepareLogging(configJson, onStatus), tunFd)
            // Assigned before the running check so the stopInternal call below can find and stop
            // this controller.
            controller = c
            if (allow() && c.isRunning) {
                true
            } else {
                stopInternal(notifyShutdown = false)
                false
            }
        } catch (_: Exception) {
            controller = null
            // ядро не запустилось — гасим его без уведомления onShutdown
            suppressShutdownCallback.set(true)
            // controller is already null here, so stopInternal would not reach this instance; it
            // is stopped directly, with the shutdown callback suppressed.
            try { startedController?.stopLoop() } catch (_: Throwable) {}
            suppressShutdownCallback.set(false)
            stopTailer()
            false
        }
    }

    @Synchronized
    fun stop() = stopInternal(notifyShutdown = true)

    // Остановка ядра без вызова onShutdown
    @Synchronized
    fun stopSilently() = stopInternal(notifyShutdown = false)

    val isRunning: Boolean
        @Synchronized get() = controller?.isRunning == true

    @Synchronized
    private fun stopInternal(notifyShutdown: Boolean) {
        val c = controller ?: return
        controller = null
        // на время stopLoop() колбэк shutdown подавляется, если уведомлять не нужно
        suppressShutdownCallback.set(!notifyShutdown)
        // Errors from stopLoop() are ignored; the flag is still reset and the tailer stopped.
        try { c.stopLoop() } catch (_: Throwable) { }
        suppressShutdownCallback.set(false)
        stopTailer()
    }

    /** Замер задержки через ядро; -1 при ошибке или если ядро не запущено. */
    fun measureDelay(url: String): Long {
        // Only the lookup takes the lock; the measurement runs outside it so start/stop are not
        // held up.
        val c = synchronized(this) { controller } ?: return -1
        return try {
            c.measureDelay(url)
        } catch (_: Exception) { -1 }
    }

    // ---- логи ядра ----

    private fun prepareLogging(configJson: String, onStatus: (String) -> Unit): String {
        if (VpnSessionLog.verbose.value) {
            // The files are cleared before the tailer starts, so it never reads the previous run.
            val config = withFileLogging(configJson)
            startTailer(onStatus)
            return config
        }
        stopTailer()
        return configJson
    }

    /** Подставить файлы логов в конфиг и очистить перед каждым стартом */
    private fun withFileLogging(configJson: String): String {
        // Before init() the files are null, and the config is returned unchanged.
        val err = errorLogFile ?: return configJson
        val acc = accessLogFile ?: return configJson
        // Clearing makes the tailer's offsets larger than the file length, which resets them to 0.
        runCatching { err.writeText("") }
        runCatching { acc.writeText("") }
        return VpnConfigJson.withFileLogging(configJson, err.absolutePath, acc.absolutePath)
    }

    /** Раз в 400мс читаем новые строки логов Xray и отдаём как статус */
    private fun startTailer(onStatus: (String) -> Unit) {
        stopTailer()
        val files = listOfNotNull(
            errorLogFile?.let { it to "E" },
            accessLogFile?.let { it to "A" },
        )
        if (files.isEmpty()) return
        // stopTailer() above leaves the flag set; it is cleared for the new thread.
        tailerStop.set(false)
        val t = Thread({
            // позиция чтения своя для каждого лога; если файл укоротился — читаем с начала
            val offsets = HashMap<String, Long>()
            while (!tailerStop.get()) {
                for ((file, tag) in files) {
                    try {
                        if (!file.exists()) continue
                        val prevOffset = offsets[tag] ?: 0L
                        // Logs are cleared before each start, so a stored offset past the end
                        // means the file was truncated. Example: offset 5000, new length 120, so
                        // reading restarts at 0.
                        val offset = if (file.length() < prevOffset) 0L else prevOffset
                        if (file.length() <= offset) continue
                        RandomAccessFile(file, "r").use { raf ->
                            raf.seek(offset)
                            var line = raf.readLine()
                            while (line != null) {
                                if (line.isNotBlank()) onStatus("[$tag] $line")
                                line = raf.readLine()
                            }
                            offsets[tag] = raf.filePointer
                        }
                    } catch (_: Throwable) { }
                }
                // The interrupt from stopTailer() ends the sleep and the thread.
                try { Thread.sleep(400) } catch (_: InterruptedException) { return@Thread }
            }
        }, "knopka-xray-log")
        // A daemon thread does not keep the process alive.
        t.isDaemon = true
        t.start()
        tailerThread = t
    }

    private fun stopTailer() {
        tailerStop.set(true)
        tailerThread?.interrupt()
        tailerThread = null
    }

    private val geoFiles = listOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")

    /** Копирует geo-файлы из assets приложения в каталог ядра */
    private fun copyGeoAssets(ctx: Context, targetDir: File) {
        for (name in geoFiles) {
            val f = File(targetDir, name)
            // уже на диске и непустой — не дёргаем
            if (f.exists() && f.length() > 0) continue
            try {
                ctx.assets.open(name).use { input ->
                    FileOutputStream(f).use { output -> input.copyTo(output) }
                }
            } catch (_: Throwable) {
                // недописанный файл удаляем, чтобы следующий init скопировал его заново
                f.delete()
            }
        }
    }
}
