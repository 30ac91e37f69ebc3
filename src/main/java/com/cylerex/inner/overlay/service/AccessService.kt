/*
 * An accessibility service walks the foreground window's view tree when asked through explicit
 * start intents, and hands the collected nodes to LanguageSettings.dispatchNodes. The companion
 * helpers send ACTION_NODES_START, ACTION_NODES_STOP or ACTION_DOWN to the service itself, and
 * onStartCommand runs each action in a coroutine on mainScope. Collection runs on background
 * dispatchers. findNodes caches the root it walked in rootNodeInfo, so later ACTION_DOWN requests
 * reuse it until ACTION_NODES_STOP recycles and clears it. Lifecycle callbacks keep the static
 * isAccessibilityServiceRun flag and SharedLiveData in step with binding, and send a local
 * broadcast for each change.
 */
package com.cylerex.inner.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.log.LogConfig.Logger
import app.language.LanguageSettings
import app.theme.ActivityThemeHelper
import app.translate.connection.ConnectionNotifier
import app.util.SharedLiveData
import app.util.describe

@Keep
@RequiresApi(Build.VERSION_CODES.DONUT)
open class AccessService : AccessibilityService(), Runnable {

    companion object {
        const val TAG = "AccessService"
        @JvmField
        var accessibilityCanonicalName: String = AccessService::class.java.canonicalName ?: "com.cylerex.inner.overlay.service.AccessService"
        /**
         * These actions are dispatched by onStartCommand. ACTION_POINT also reads EXTRA_POINT_X
         * and EXTRA_POINT_Y, and no helper here sends it.
         */
        const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"
        const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        const val ACTION_NODES_STOP = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"
        const val EXTRA_POINT_X = "point_x"
        const val EXTRA_POINT_Y = "point_y"

        /**
         * These go through LocalBroadcastManager, so only receivers registered with the same
         * manager in this process see them.
         */
        const val BROADCAST_ACTION_SERVICE_CONNECTED = "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"
        const val BROADCAST_ACTION_UN_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"
        const val BROADCAST_ACTION_RE_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"
        const val BROADCAST_ACTION_DESTROY = "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"

        // package name is changed
        const val BROADCAST_ACTION_PACKAGE_CHANGED = "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
        /**
         * Carries the new package name as a CharSequence, set in rootNodeInfo().
         */
        const val EXTRA_PACKAGE_NAME = "extra_package_name"

        @JvmStatic
        fun startServiceForStartMultiNodes(context: Context) {
            sendStartMultiNodesIntent(context)
        }

        @JvmStatic
        fun startServiceForStopMultiNodes(context: Context) {
            sendStopMultiNodesIntent(context)
        }

        @JvmStatic
        fun startServiceForDown(context: Context) {
            sendDownIntent(context)
        }

        /**
         * The intent carries only the component and action, with no extras, and startService
         * delivers it to onStartCommand.
         */
        private fun sendStartMultiNodesIntent(context: Context) {
            context.startService(Intent().apply {
                component = ComponentName(context.packageName, accessibilityCanonicalName)
                action = ACTION_NODES_START
            })
        }

        private fun sendStopMultiNodesIntent(context: Context) {
            context.startService(Intent().apply {
                component = ComponentName(context.packageName, accessibilityCanonicalName)
                action = ACTION_NODES_STOP
            })
        }

        private fun sendDownIntent(context: Context) {
            context.startService(Intent().apply {
                component = ComponentName(context.packageName, accessibilityCanonicalName)
                action = ACTION_DOWN
            })
        }

        const val MILLIS_DELAY = 1000L

        @JvmField
        var isAccessibilityServiceRun = false

        @JvmField
        var currentPackageName: CharSequence? = null

        /**
         * Notify floating window open.
         */
        const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"

        /**
         * Notify floating window close.
         */
        const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"
    }


    /**
     * A scratch Rect reused by findNodeByPoint for every node's bounds, so no Rect is allocated
     * per node.
     */
    private val pointNodeBound = Rect()
    private var currentAction: String? = null
    private var multiDisposable: Disposable? = null

    internal var isAccessibilityEvent = false
    /**
     * Set by findNodes. rootNodeInfo() prefers it over rootInActiveWindow, and
     * handleActionStopMultiNode recycles it and sets it to null.
     */
    internal var rootNodeInfo: AccessibilityNodeInfo? = null
    private var lastPackageName: CharSequence? = null

    private val nodeRectSet: HashSet<String> by lazy {
        HashSet<String>()
    }

    internal var currentWindowId: Int? = null

    /**
     * Every message goes under the fixed tag "SkyCar" rather than TAG.
     */
    private fun log(log: String) {
        Logger.info("SkyCar", log)
    }

    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }

    /**
     * Created on first use and cancelled in onDestroy, which also cancels coroutines still running
     * from onStartCommand or onAccessibilityEvent.
     */
    private val mainScope: CoroutineScope by lazy { MainScope() }

    private suspend fun handleActionPoint(intent: Intent) {
        // getIntExtra returns -1 when an extra is missing. A missing coordinate, or a real
        // coordinate of -1, therefore skips the lookup.
        val pointX = intent.getIntExtra(EXTRA_POINT_X, -1)
        val pointY = intent.getIntExtra(EXTRA_POINT_Y, -1)

        // Reads the active window directly, bypassing both the cached rootNodeInfo and the
        // package-change broadcast.
        val nodeInfo: AccessibilityNodeInfo? = rootInActiveWindow
        if (pointX != -1 && pointY != -1 && nodeInfo != null) {
            val nodes = ArrayList<AccessibilityNodeInfo>()
            // The list comes back deepest match first. For a point inside a button that sits
            // inside a layout, it holds [button, layout], followed by any further ancestors whose
            // bounds contain the point.
            findNodeByPoint(nodeInfo, pointX, pointY, nodes)
            withContext(Dispatchers.Main) {
                LanguageSettings.dispatchNodes(this@AccessService, nodes)
            }
        }
    }

    private suspend fun handleActionStartSingleMultiNode() {
        // Clearing first recycles any cached root, so rootNodeInfo() below falls back to the
        // current active window instead of a tree from an earlier walk.
        handleActionStopMultiNode()
        withContext(Dispatchers.IO) {
            // With no root, the block ends before the overlay is shown and nothing is dispatched.
            val rootInfo = rootNodeInfo() ?: return@withContext
            withContext(Dispatchers.Main) {
                // The overlay is shown on the main thread, while node collection stays on IO.
                ActivityThemeHelper.showTranslateOverlay(application)
            }
            val nodes = LinkedHashSet<AccessibilityNodeInfo>()
            try {
                // findNodes also stores rootInfo as the cached root, which later ACTION_DOWN
                // requests reuse. If it throws, the nodes gathered up to that point are still
                // dispatched below.
                this@AccessService.findNodes(rootInfo, nodes)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                log("findNodes exception:" + throwable.message)
            }
            log("handleActionStartSingleMultiNode:nodes:${nodes.size}")
            // Unlike in handleActionDown and handleActionPoint, dispatchNodes is called here on
            // the IO dispatcher, not on Main.
            LanguageSettings.dispatchNodes(this@AccessService, nodes)
        }
    }

    /**
     * Stop the node listener
     */
    private fun handleActionStopMultiNode() {
        if (multiDisposable != null && multiDisposable?.isDisposed == false) {
            multiDisposable?.dispose()
        }
        // The node goes back to the framework pool here, and the field is nulled on the next line
        // so that later calls cannot reach the recycled node.
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        log("handleActionStopMultiNode, this.rootNodeInfo = null")
        nodeRectSet.clear()
        lastPackageName = null
    }

    private suspend fun handleActionDown() {
        val nodes = LinkedHashSet<AccessibilityNodeInfo>()
        // get node list
        withContext(Dispatchers.Default) {
            try {
                // Uses the root cached by an earlier findNodes call if there is one, otherwise the
                // active window. A null root leaves nodes empty, and the empty set is still
                // dispatched.
                this@AccessService.findNodes(rootNodeInfo(), nodes)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        withContext(Dispatchers.Main) {
            LanguageSettings.dispatchNodes(this@AccessService, nodes)
        }
    }

    /**
     * Returns the cached root node or the active window's root, and broadcasts when its package changed.
     */
    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        log("rootNodeInfo, this.rootNodeInfo is null:(${this.rootNodeInfo})")
        // The cached root wins over the live window, so while a root is cached its package is the
        // one compared and announced.
        val nodeInfo = this.rootNodeInfo ?: rootInActiveWindow
        val nodePackage = nodeInfo?.packageName
        log("rootNodeInfo, nodeInfo is :($nodeInfo), nodePackage is $nodePackage, currentPackageName is $currentPackageName")
        // The broadcast fires only for a non-null package that differs from the static
        // currentPackageName, which is then updated so the same package is not announced twice in
        // a row.
        if (nodePackage != null && nodePackage != currentPackageName) {
            localBroadcastManager.sendBroadcast(
                Intent(BROADCAST_ACTION_PACKAGE_CHANGED).putExtra(EXTRA_PACKAGE_NAME, nodePackage)
            )
            currentPackageName = nodePackage
        }
        return nodeInfo
    }

    private fun findNodes(rootNodeInfo: AccessibilityNodeInfo?,
                          nodesContainer: LinkedHashSet<AccessibilityNodeInfo>): LinkedHashSet<AccessibilityNodeInfo> {
        // Stores the root even when it is null, which clears the cache for the next rootNodeInfo()
        // call.
        this@AccessService.rootNodeInfo = rootNodeInfo
        lastPackageName = rootNodeInfo?.packageName

        // recursion get all nodes from rootNodeInfo
        rootNodeInfo?.let {
            // The walk uses a copy obtained from the root, not the cached node itself.
            val nodeInfo = AccessibilityNodeInfo.obtain(it)
            collectNodes(nodeInfo, nodesContainer)
        }

        return nodesContainer
    }

    private fun shouldRefresh(nodes: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        var progress = 0F
        val refreshThreshold = 0.5F
        val nodeCount = nodes.size
        val newNodeRectSet = HashSet<String>()
        for (node in nodes) {
            val rect = Rect()
            node.getBoundsInScreen(rect)
            val describe = node.describe(rect)
            if (nodeRectSet.contains(describe)) {
                progress++
            }
            newNodeRectSet.add(describe)
        }

        nodeRectSet.clear()
        nodeRectSet.addAll(newNodeRectSet)
        newNodeRectSet.clear()
        log("progress====" + progress + "   nodeRectSet.size=" + nodeRectSet.size + "  " + progress / nodeRectSet.size)
        // With no nodes the set is empty, and float division by zero gives NaN instead of
        // throwing. The nodeCount == 0 check makes that case report a refresh.
        return nodeCount == 0 || progress / nodeRectSet.size < refreshThreshold
    }

    /**
     * The traversal is post-order: children are searched before this node's own bounds are
     * checked, so deeper matches land in the list first. Null children are skipped.
     */
    private fun findNodeByPoint(nodeInfo: AccessibilityNodeInfo, pointX: Int, pointY: Int, nodeInfoList: ArrayList<AccessibilityNodeInfo>) {
        val childCount = nodeInfo.childCount
        for (i in 0 until childCount) {
            val child = nodeInfo.getChild(i) ?: continue
            findNodeByPoint(child, pointX, pointY, nodeInfoList)
        }
        nodeInfo.getBoundsInScreen(pointNodeBound)
        if (pointNodeBound.contains(pointX, pointY)) {
            nodeInfoList.add(nodeInfo)
        }
    }

    /**
     * The traversal is pre-order: a qualifying node is added before its children are visited, and
     * the LinkedHashSet keeps that order while dropping nodes already present.
     */
    private fun collectNodes(nodeInfo: AccessibilityNodeInfo, nodeInfoList: LinkedHashSet<AccessibilityNodeInfo>) {
        val childCount = nodeInfo.childCount
        val text = nodeInfo.text?.toString()?.trim()
        val contentDes = nodeInfo.contentDescription?.trim()
        val className = nodeInfo.className
        val packageName = nodeInfo.packageName
        val isVisibleToUser = nodeInfo.isVisibleToUser
        val isContentInvalid = nodeInfo.isContentInvalid
        val id = nodeInfo.viewIdResourceName

        // A ViewGroup qualifies through text, or through a content description whose content is
        // not marked invalid. Any other class needs text, or a valid content description together
        // with a drawingOrder above 0 on API 24 and later.
        val isNameNotEmpty = if (className == ViewGroup::class.java.name) {
            !contentDes.isNullOrEmpty() && !isContentInvalid || !text.isNullOrEmpty()
        } else {
            // The SDK check comes first and short-circuits, so drawingOrder, which exists only
            // from API 24, is never read on older devices.
            !text.isNullOrEmpty() || (!contentDes.isNullOrEmpty() && !isContentInvalid && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nodeInfo.drawingOrder > 0))
        }

        // Image, image button, web, seek bar, progress bar and video nodes are left out even when
        // they carry text. They are matched by exact class name.
        if (isVisibleToUser && className != ImageView::class.java.name
                && className != ImageButton::class.java.name
                && className != WebView::class.java.name
                && className != SeekBar::class.java.name
                && className != ProgressBar::class.java.name
                && className != VideoView::class.java.name
                && isNameNotEmpty) {
            nodeInfoList.add(nodeInfo)
        }


        log("nodeInfo#className=$className" +
                "\ttext=$text" +
                "\tpackageName=$packageName" +
                "\tcontentDescription=$contentDes" +
                "\tisVisibleToUser=$isVisibleToUser" +
                "\tisContentInvalid=$isContentInvalid" +
                "\tviewIdResourceName=$id" +
                "\tchildCount=$childCount" +
                "\tdrawingOrder=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nodeInfo.drawingOrder else 0}"
        )

        for (i in 0 until childCount) {
            val child = nodeInfo.getChild(i) ?: continue
            // The cap is checked before each child. With 100 entries, one more child can still be
            // added, after which every pending loop returns, so a walk yields at most 101 nodes.
            if (nodeInfoList.size > 100) {
                return
            }
            collectNodes(child, nodeInfoList)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.info("AccessService", "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        currentAction = intent?.action
        Logger.info("AccessService", "onStartCommand:flags = $flags, startId = $startId, action = $currentAction")
        // Actions run off the main thread; handleActionDown and handleActionPoint switch back to
        // Main to dispatch.
        mainScope.launch(Dispatchers.IO) {
            // dispatch the requested action
            when (intent?.action) {
                // A null intent or an unrecognised action matches no branch, so the coroutine ends
                // without doing anything.
                ACTION_DOWN -> handleActionDown()
                ACTION_POINT -> intent?.let { handleActionPoint(it) }
                ACTION_NODES_START -> handleActionStartSingleMultiNode()
                ACTION_NODES_STOP -> handleActionStopMultiNode()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGesture(gestureId: Int): Boolean {
        log("gestureId=$gestureId")
        return super.onGesture(gestureId)
    }

    override fun onInterrupt() {
        log("onInterrupt")
    }

    @RequiresApi(Build.VERSION_CODES.DONUT)
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Each event gets its own coroutine on IO, so the handling of consecutive events may
        // overlap and finish out of order. The nullable event is passed on unchanged.
        mainScope.launch(Dispatchers.IO) {
            handleAccessibilityEvent(event, this@AccessService)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Logger.info("AccessService", "onServiceConnected")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
        ConnectionNotifier.notifyConnected(this)
        // postValue hands the value to observers later on the main thread, so the LiveData can
        // briefly lag behind the static flag set just above.
        SharedLiveData.liveData.postValue(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind")
        isAccessibilityServiceRun = false
        Logger.info("AccessService", "onUnbind")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        SharedLiveData.liveData.postValue(false)
        // Returning true makes the system call onRebind when a client binds again, and onRebind
        // sets the flag and the LiveData back to true.
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        Logger.info("AccessService", "onRebind")
        SharedLiveData.liveData.postValue(true)
    }

    override fun run() {
    }

    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
        SharedLiveData.liveData.postValue(false)
        // Cancelling ends node walks still in progress. Because the lazy scope stays cancelled,
        // any later launch on it does not run.
        mainScope.cancel()
    }
}
