/*
 * Shows a small floating overlay that displays the current frame rate and, while a recording
 * session is active, saves a full performance sample once per second. A Timer thread calls
 * refreshFps every second; it reads the frame rate and, only when recordStart holds a session id
 * above zero, also reads CPU, GPU, thermal, battery and frame-timing data and stores them in
 * PerfWatchStore. Tapping the overlay starts or stops a session, and EventBus events such as
 * screen, power, mode or foreground changes stop it. Display changes are always posted to a
 * main-thread Handler. The window, its view, the WindowManager, the timer and the showing flag
 * live in the companion object, so all instances share them.
 */
package com.selvetor.vtools.popup

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

import com.selvetor.Scene
import com.selvetor.common.net.Daemon
import com.selvetor.data.EventBus
import com.selvetor.data.EventType
import com.selvetor.data.GlobalStatus
import com.selvetor.data.IEventReceiver
import com.selvetor.library.basic.AccessibilityServiceUtils
import com.selvetor.library.shell.AppFpsUtils
import com.selvetor.library.shell.AppProcessActivity
import com.selvetor.library.shell.CpuFrequencyUtils
import com.selvetor.library.shell.CpuLoadUtils
import com.selvetor.library.shell.FpsUtils
import com.selvetor.library.shell.FrameStatsUtils
import com.selvetor.library.shell.GpuUtils
import com.selvetor.library.shell.PlatformUtils
import com.selvetor.library.shell.ThermalUtils
import com.selvetor.library.shell.UidUtils
import com.selvetor.scene_mode.LogoCacheManager
import com.selvetor.scene_mode.ModeSwitcher
import com.selvetor.store.PerfWatchStore
import com.selvetor.store.SpfConfig
import com.selvetor.vtools.R

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Owns one overlay and its recording state; showPopupWindow must run before stopWatch has anything
 * to remove.
 */
class FloatFpsWatch(context: Context) {
    private val context: Context
    private val perfStore: PerfWatchStore

    private var rootView: View? = null
    private var fpsText: TextView? = null
    private var actionLayout: FrameLayout? = null
    /**
     * Session id returned by perfStore.createSession while recording; 0 before the first session
     * and -1 after any stop, so every check uses "> 0".
     */
    private var recordStart = 0L

    /**
     * Package the session was started for; passed to the app FPS reader and compared with the
     * foreground package to detect a switch.
     */
    private var currentPackage: String? = null
    /**
     * Resolved on an IO coroutine after a session starts, so early ticks may still see null, which
     * falls back to uid 1.
     */
    private var targetUid: Int? = null

    private val eventListener = object : IEventReceiver {
        override fun eventFilter(eventType: EventType): Boolean {
            // Only these six event types reach onReceive; any other event leaves the session
            // running.
            return eventType == EventType.APP_SWITCH || eventType == EventType.SCREEN_OFF || eventType == EventType.SCREEN_ON || eventType == EventType.SCENE_MODE_ACTION || eventType == EventType.POWER_CONNECTED || eventType == EventType.POWER_DISCONNECTED
        }

        override fun onReceive(eventType: EventType, bundle: HashMap<String, Any>?) {
            // The app FPS counters are reset on every accepted event, whether or not a session is
            // running.
            appFpsUtils.reset()

            // 录制中检测到应用切换事件
            if (recordStart > 0 && (eventType == EventType.SCREEN_OFF || eventType == EventType.SCREEN_ON || eventType == EventType.POWER_CONNECTED || eventType == EventType.POWER_DISCONNECTED || eventType == EventType.SCENE_MODE_ACTION || GlobalStatus.lastPackageName != currentPackage)) {
                // Cleared here on the calling thread so the next timer tick stores nothing; only
                // the toast and visuals wait for the main thread.
                recordStart = -1L
                handler.post {
                    // Screen-on and mode events fall through to the foreground message, because
                    // only SCREEN_OFF and the two power events have their own strings.
                    val stopMessage = if (eventType == EventType.SCREEN_OFF) {
                        context.getString(R.string.fps_record_stop_screen)
                    } else if (eventType == EventType.POWER_CONNECTED || eventType == EventType.POWER_DISCONNECTED) {
                        context.getString(R.string.fps_record_stop_power)
                    } else {
                        context.getString(R.string.fps_record_stop_foreground)
                    }
                    Toast.makeText(context, stopMessage, Toast.LENGTH_SHORT).show()

                    // Local copy gives a stable non-null reference inside the posted block.
                    val actionLayout = actionLayout
                    if (actionLayout != null) {
                        currentPackage = null
                        actionLayout.background = ContextCompat.getDrawable(actionLayout.context, R.drawable.fw_fps_watch_bg)
                        rootView?.alpha = 1f
                    }
                }
            }
        }

        override fun onSubscribe() {
        }

        override fun onUnsubscribe() {
        }

        override fun isAsync(): Boolean {
            return false
        }
    }


    /**
     * Main-looper handler that the timer thread and event callbacks use for every view change.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val fpsUtils = FpsUtils()
    private val appFpsUtils = AppFpsUtils()
    private val cpuLoadUtils = CpuLoadUtils()
    /**
     * Holds the CPU core count, not a cluster count; -1 until loaded either by the coroutine in
     * showPopupWindow or lazily by refreshFps.
     */
    private var clusterCount = -1

    private val isGameMode: Boolean
    private val isAppMode: Boolean
    private val cpuFrequencyUtils = CpuFrequencyUtils()
    private var clusterInfo = ArrayList<Array<String>>()
    private val frameStatsUtils = FrameStatsUtils()

    init {
        this.context = context
        perfStore = PerfWatchStore(this.context)

        isGameMode = Scene.getBoolean(SpfConfig.FPS_GAME_MODE, false)
        // Game mode forces the per-app reader on even when FPS_APP_MODE is false; both flags are
        // read once, at construction.
        isAppMode = isGameMode || Scene.getBoolean(SpfConfig.FPS_APP_MODE, true)
    }

    /**
     * Runs on the Timer thread once per second; the slow shell reads happen here and only the text
     * update goes to the main thread.
     */
    private fun refreshFps() {
        val frameRate: Float
        var frameRateType = 0
        var jankyFrameCount = 0
        var totalCount = 0
        if (isAppMode) {
            val fps = appFpsUtils.getFpsInfo(
                isGameMode,
                currentPackage
            )
            if (fps != null) {
                frameRateType = fps.frameRateType
                jankyFrameCount = fps.jankyFrameCount
                totalCount = fps.totalCount

                // A reported package that differs from the recorded one is handled as an app
                // switch; the early return skips both storing and the display update for this
                // tick.
                if (recordStart > 0 && (!currentPackage.isNullOrEmpty()) && fps.packageName != currentPackage) {
                    eventListener.onReceive(EventType.APP_SWITCH, null)
                    return
                }
            }
            // A null reading from the app reader shows and stores 0.
            frameRate = fps?.frameRate?.toFloat() ?: 0f
        } else {
            frameRate = fpsUtils.getCurrentFps()
        }


        // Read once, so a stop or restart during the slow reads below doesn't change the session
        // this tick is stored under.
        val sessionId = recordStart
        if (sessionId > 0) {
            val gpuLoad = GpuUtils.getGpuLoad()
            val gpuFreqStr = GpuUtils.getGpuFreq()
            var gpuFreq = -1
            try {
                gpuFreq = gpuFreqStr.toInt()
                // Large readings are divided once by 1000, e.g. 585000 becomes 585; an unparseable
                // string leaves -1 in the record.
                if (gpuFreq > 9999) {
                    gpuFreq /= 1000
                }
            } catch (ignored: java.lang.Exception) {
            }


            // Covers ticks that run before the background load in showPopupWindow has finished.
            if (clusterCount < 1) {
                clusterCount = cpuFrequencyUtils.coreCount
                clusterInfo = cpuFrequencyUtils.clusterInfo
            }

            val loads = cpuLoadUtils.getCpuLoad()


            // Key -1 carries the overall load; without it the value starts at -1.0 and is clamped
            // to 0 below.
            var totalCpuLoad: Double = if (loads.containsKey(-1)) loads.getValue(-1) else -1.0

            // 大核负载
            if (clusterCount / 2 >= 2) {
                var max = 0.0
                var completed = true
                for (index in clusterCount / 2 until clusterCount) {
                    try {
                        // A missing core index throws here, which aborts the scan and discards the
                        // partial maximum.
                        val v = loads[index]!!
                        if (v > max) {
                            max = v.toDouble()
                        }
                    } catch (ex: Exception) {
                        Log.e("", "" + ex.message)
                        completed = false
                        break
                    }
                }
                // 读取中断时不使用大核负载
                if (completed && max > 70 && max > totalCpuLoad) {
                    totalCpuLoad = max
                }
            }

            if (totalCpuLoad < 0) {
                totalCpuLoad = 0.0
            }

            // Maps each core id to its cluster's current frequency in MHz; an empty or bad reading
            // throws on toInt and leaves the map partly filled.
            val freqs = HashMap<Int, Int>()
            try {
                clusterInfo.forEachIndexed { clusterId, cluster ->
                    val clusterMhz = toMhzString(cpuFrequencyUtils.getCurrentFrequency(clusterId)).toInt()
                    for (cid in cluster) {
                        freqs[cid.toInt()] = clusterMhz
                    }
                }
            } catch (ex: java.lang.Exception) {
            }

            val cpuTemperature = ThermalUtils.getTemperature("cpu")
            val batteryTemperature = GlobalStatus.batteryTemperature

            // Stored as 0 when the status is 2 or 5; otherwise the sign of the current reading is
            // flipped.
            val chargePower: Long = if (GlobalStatus.batteryStatus == 2 || GlobalStatus.batteryStatus == 5) 0L
            else -GlobalStatus.batteryCurrentNow

            val cpuPower = Daemon.instance.getCpuPower()

            val displayStats = run {
                // Uid 1 stands in until the coroutine started on tap has set targetUid.
                frameStatsUtils.setUid(targetUid ?: 1)
                frameStatsUtils.getFrameStats()
            }
            // One timestamp is shared by the history row and the frame-stats row so they can be
            // matched.
            val time = System.currentTimeMillis()
            perfStore.addHistory(
                time,
                sessionId,
                frameRate,
                frameRateType,
                jankyFrameCount,
                totalCount,
                totalCpuLoad,
                loads,
                freqs,
                cpuTemperature,
                gpuLoad,
                gpuFreq,
                GlobalStatus.batteryCapacity,
                GlobalStatus.batteryVoltage,
                chargePower,
                batteryTemperature,
                cpuPower
            )
            perfStore.addFrameStats(
                sessionId,
                time,
                displayStats.toList()
            )
        }

        // The frame rate is shown every tick, recording or not.
        handler.post {
            // 数值显示
            if (fpsText != null) {
                // Values of 100 and above show as whole numbers, e.g. 120.3 shows "120", while
                // 59.94 shows "59.9".
                fpsText!!.text = if (frameRate >= 100) {
                    frameRate.toInt().toString()
                } else {
                    String.format("%.1f", frameRate)
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 28.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Calls the CPU load and CPU power readers once and discards the results, right after a
     * session starts.
     */
    private fun prefetchData() {
        cpuLoadUtils.getCpuLoad()
        Daemon.instance.getCpuPower()
    }

    @SuppressLint("ApplySharedPref", "ClickableViewAccessibility")
    private fun createFloatView(context: Context): View {
        // 加载布局
        rootView = LayoutInflater.from(context).inflate(R.layout.fw_fps_watch, null)
        fpsText = rootView!!.findViewById(R.id.fw_fps)

        actionLayout = rootView!!.findViewById(R.id.fw_action)
        // A tap toggles recording: stopping needs no storage call, starting creates a session
        // first.
        rootView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val actionLayout = actionLayout
                if (actionLayout != null) {
                    val toast: Toast
                    if (recordStart > 0) {
                        recordStart = -1L
                        currentPackage = null
                        actionLayout.background = ContextCompat.getDrawable(context, R.drawable.fw_fps_watch_bg)
                        rootView?.alpha = 1f
                        toast = Toast.makeText(
                            this@FloatFpsWatch.context,
                            context.getString(R.string.fps_record_stoped),
                            Toast.LENGTH_SHORT
                        )
                    } else {
                        // Falls back to the focused activity, read with a blocking IO call on the
                        // main thread; "pkg/Activity" is cut to the part before the slash.
                        var packageName =
                            if (GlobalStatus.lastPackageName.isEmpty()) {
                                runBlocking(Dispatchers.IO) { AppProcessActivity().getFocusedActivity() }.let {
                                    if (it.contains("/"))
                                        it.substring(0, it.indexOf("/"))
                                    else
                                        it
                                }
                            } else {
                                GlobalStatus.lastPackageName
                            }
                        // With no package found the session is recorded under "android", and no
                        // logo is cached for it.
                        if (packageName.isEmpty()) {
                            packageName = "android"
                        } else {
                            LogoCacheManager(this@FloatFpsWatch.context).cacheLogo(packageName)
                        }

                        val dynamicControl =
                            AccessibilityServiceUtils().isServiceRunning(context) && Scene.getBoolean(
                                SpfConfig.GLOBAL_SPF_DYNAMIC_CONTROL,
                                SpfConfig.GLOBAL_SPF_DYNAMIC_CONTROL_DEFAULT
                            )

                        val currentMode = ModeSwitcher.getCurrentPowerMode()
                        // The mode string becomes "source#mode#package" with dynamic control on,
                        // "source#mode" without it, and empty when no power mode is set.
                        recordStart = perfStore.createSession(
                            packageName,
                            Build.VERSION.SDK_INT,
                            PlatformUtils().getPlatform(),
                            Build.MODEL,
                            if (dynamicControl && currentMode.length > 0) {
                                ModeSwitcher.getCurrentSource() + "#" + currentMode + "#" + packageName
                            } else {
                                if (currentMode.isEmpty()) {
                                    ""
                                } else {
                                    ModeSwitcher.getCurrentSource() + "#" + currentMode
                                }
                            }
                        )
                        // Set only after the session exists, so the event and switch checks
                        // compare against the new package.
                        currentPackage = packageName

                        actionLayout.background =
                            ContextCompat.getDrawable(context, R.drawable.fw_fps_watch_bg_on)
                        rootView?.alpha = 0.6f
                        // Uid lookup and reader priming run off the main thread; the session is
                        // already live while they run.
                        CoroutineScope(Dispatchers.IO).launch {
                            targetUid = UidUtils().getUid(packageName)
                            prefetchData()
                        }

                        toast = Toast.makeText(
                            this@FloatFpsWatch.context,
                            context.getString(R.string.fps_record_starting),
                            Toast.LENGTH_LONG
                        )
                    }

                    toast.show()
                }
            }
        })

        return rootView!!
    }

    /**
     * Any timer left in the shared companion field is cancelled first, so only one ticks; the
     * first tick runs at once, then every 1000 ms at fixed rate.
     */
    private fun startTimer() {
        cancelTimer()
        appFpsUtils.reset()
        refreshTimer = Timer()
        refreshTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                refreshFps()
            }
        }, 0, 1000)
    }

    private fun cancelTimer() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }
    }

    /**
     * Drops the last three digits, e.g. "1804800" becomes "1804"; empty becomes "0", and null
     * becomes "", which fails the later toInt.
     */
    private fun toMhzString(it: String?): String {
        return if (it == null) {
            ""
        } else if (it.length > 3) {
            it.substring(0, it.length - 3)
        } else {
            if (it.length == 0) {
                "0"
            } else {
                it
            }
        }
    }

    /**
     * Moves the overlay by rewriting the shared layout params on each move event.
     */
    class WindowDragListener(private val params: WindowManager.LayoutParams) : View.OnTouchListener {
        private var isDragging = false
        private var prevTouchX = 0f
        private var prevTouchY = 0f
        private var prevRawX = 0f
        private var prevRawY = 0f
        private val windowRect = Rect()

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v?.let {
                            // Records the visible display frame so positions can be made relative
                            // to its top-left corner.
                            it.getWindowVisibleDisplayFrame(windowRect)
                        }
                        prevTouchX = event.x
                        prevTouchY = event.y
                        prevRawX = event.rawX
                        prevRawY = event.rawY
                        isDragging = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (isDragging) {
                            // Switches from the initial TOP|END gravity so x and y count from the
                            // top-left, matching the raw screen coordinates.
                            params.gravity = Gravity.START or Gravity.TOP
                            // E.g. rawX 500, touch offset 40 and frame left 0 put the window at x
                            // 460.
                            params.x = (event.rawX - prevTouchX - windowRect.left).toInt()
                            params.y = (event.rawY - prevTouchY - windowRect.top).toInt()
                            windowManager?.updateViewLayout(v, params)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // A release more than 15 px from the press in either axis returns true,
                        // consuming it so the tap listener does not toggle recording.
                        if (abs(event.rawX - prevRawX) > 15 ||
                            abs(event.rawY - prevRawY) > 15
                        ) {
                            return true
                        }
                    }
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_OUTSIDE -> {
                        isDragging = false
                    }
                }
            }
            // Returning false lets the view's own click handling see presses and short releases.
            return false
        }
    }

    /**
     * Cancels the timer before removing the view, so no later tick posts to a detached view.
     */
    fun stopWatch() {
        cancelTimer()
        // Removal is guarded by the shared flag and view, so a second call does nothing here.
        if (isShowing!! && floatView != null) {
            windowManager!!.removeView(floatView)
            floatView = null
            isShowing = false
        }
        // Ends any session without a toast or a final sample.
        recordStart = -1L

        // Unsubscribes last, after the session flag is already cleared.
        EventBus.unsubscribe(eventListener)
    }

    fun showPopupWindow(): Boolean {
        // A window already shown by any instance counts as success and nothing new is created.
        if (isShowing!!)
            return true
        val openTime = System.currentTimeMillis()

        // An accessibility service context skips the overlay permission check and uses its own
        // window type below.
        if (context is AccessibilityService) {

        } else {
            // android6.0以上申请悬浮窗权限
            if (
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                !(Settings.canDrawOverlays(context))
            ) {
                Toast.makeText(
                    context,
                    context.getString(R.string.permission_float),
                    Toast.LENGTH_LONG
                ).show()
                // Without overlay permission nothing is created and isShowing stays false.
                return false
            }
        }
        isShowing = true

        windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        floatView = createFloatView(context)

        val layoutParams = WindowManager.LayoutParams()
        // 类型
        layoutParams.type = if (context is AccessibilityService) {
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        // 设置flag
        // 不可聚焦
        layoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        layoutParams.format = PixelFormat.TRANSLUCENT      //支持透明

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // With END gravity, x is an offset from the right edge: the overlay starts 10 dp from the
        // right and 65 dp from the top.
        layoutParams.gravity = Gravity.TOP or Gravity.END
        layoutParams.y = dpToPx(context, 65f)
        layoutParams.x = dpToPx(context, 10f)

        windowManager!!.addView(floatView, layoutParams)

        // The same params object is handed to the drag listener, which mutates it in place on each
        // move.
        rootView?.setOnTouchListener(WindowDragListener(layoutParams))

        startTimer()

        // Subscribed after the timer starts; events before this point do not stop a session.
        EventBus.subscribe(eventListener)

        // Loads core data in the background; refreshFps repeats the load if clusterCount is still
        // below 1.
        GlobalScope.launch {
            clusterCount = CpuFrequencyUtils().coreCount
            clusterInfo = CpuFrequencyUtils().clusterInfo
        }

        return true
    }

    /**
     * Process-wide state shared by every FloatFpsWatch instance, which is how a second instance
     * sees an overlay already shown.
     */
    companion object {
        private var isShowing: Boolean? = false
        @SuppressLint("StaticFieldLeak")
        private var floatView: View? = null
        private var windowManager: WindowManager? = null
        private var refreshTimer: Timer? = null

        /**
         * May return null only if the field were set to null; it starts false.
         */
        fun isShowing(): Boolean? {
            return isShowing
        }
    }
}
