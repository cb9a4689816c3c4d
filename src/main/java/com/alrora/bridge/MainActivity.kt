/*
 * Main screen for a bridge between a USB serial adapter and a cloud session run by BridgeService.
 * It edits the cloud and serial settings stored in Prefs, starts service actions through intents,
 * and mirrors the service's state on screen. While the activity is resumed, a 700 ms tick
 * re-attaches uiListener to the running service, refreshes the status pills and feeds pending join
 * requests into allow/deny dialogs; onPause detaches the listener again. Log entries arrive either
 * pushed through onLog or pulled from logSnapshot, and renderedLogs counts how many are already in
 * the colored buffer. Background threads load the vendor/model library, check for updates and
 * upload picked photos or videos, each posting its result back through handler.
 */
package com.alrora.bridge

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alrora.bridge.databinding.ActivityMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The views are reached only through b, so every listener and posted runnable depends on onCreate
 * having assigned it before anything is bound or started.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Period of uiTick. While resumed, refreshUi runs at least this often, in addition to the
         * pushes from uiListener.
         */
        private const val TICK_MS = 700L
        /**
         * Action of the private permission broadcast. The PendingIntent is limited to this
         * package, and the receiver ignores every other action.
         */
        private const val ACTION_USB_PERMISSION = "com.alrora.bridge.USB_PERMISSION"
        private const val LOG_CHAR_LIMIT = 120_000
        /**
         * 3 × 24 × 3600 × 1000 = 259,200,000 ms. This is how long the automatic check waits before
         * offering the same version code again.
         */
        private const val UPDATE_NOTIFY_GAP_MS = 259_200_000L
    }

    /**
     * View binding inflated in onCreate. Handlers, listeners and background posts all read views
     * through it.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * Main-looper handler. Worker threads post UI work through it, and it also carries uiTick and
     * clearSendStat.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Devices from the last scan, in the same order as the spDevice items, so a spinner position
     * indexes this list directly.
     */
    private val devices = ArrayList<UsbDevice>()
    /**
     * Device to open. It is set by a scan or a spinner selection, and is null when nothing was
     * found or selected.
     */
    private var pendingDevice: UsbDevice? = null

    // -- 厂商 / 型号配置库 --
    private class ProfileParams(val baud: Int, val dataBits: Int, val stopBits: Int, val parity: String, val flow: String)
    /**
     * key links a brand to ProfileItem.brandKey; label is already built by brandLabel for the
     * current locale.
     */
    private class ProfileBrand(val key: String, val label: String)
    /**
     * id is what Prefs stores as the last profile and what restoreLastProfile looks up. brandKey
     * ties the item to a ProfileBrand.
     */
    private class ProfileItem(val id: String, val brandKey: String, val brandLabel: String, val model: String, val family: String, val params: ProfileParams)
    /**
     * Brands in server order. Spinner position i+1 shows profileBrands[i]; position 0 is the "any"
     * placeholder.
     */
    private var profileBrands: List<ProfileBrand> = emptyList()
    /**
     * All models from the library, kept in server order; the model spinner lists a filtered view
     * of them.
     */
    private var profiles: List<ProfileItem> = emptyList()
    /**
     * Key of the brand whose models spModel currently lists. Because it starts null, the first
     * callback for position 0 (key null) returns without touching spModel. Once it is set to "",
     * position 0 refills the model list again.
     */
    private var lastBrandFilledKey: String? = null

    // -- 现场图/视频发送（选完即上传，不写入本机）--
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendFieldMedia(uri, "img")
    }

    /**
     * Both pickers hand the chosen Uri straight to sendFieldMedia. A cancelled pick returns null
     * and does nothing.
     */
    private val pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendFieldMedia(uri, "vid")
    }

    // Join request dialog (allow / deny)
    private var promptClientId: String? = null
    /**
     * Dialog shown for promptClientId. At most one join prompt is open at a time, since
     * pumpJoinPrompt returns while promptClientId is set.
     */
    private var promptDialog: AlertDialog? = null
    /**
     * Receiver for the outstanding USB permission request. At most one is registered, because
     * requestUsbPermission unregisters the previous one first.
     */
    private var permissionReceiver: BroadcastReceiver? = null

    /**
     * Self-reposting poll. The isFinishing/isDestroyed check ends the chain for a dying activity,
     * and onPause removes the pending post.
     */
    private val uiTick = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            // Re-attaching on every tick means a service that becomes current after onResume still
            // receives uiListener.
            attachToService()
            refreshUi()
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Takes the service's single listener slot only when it is not already ours. That way prompt
     * notifications are dismissed and the log is synced once per takeover, not on every tick. With
     * no running service it returns quietly.
     */
    private fun attachToService() {
        val svc = BridgeService.current() ?: return
        if (svc.listener !== uiListener) {
            svc.listener = uiListener
            svc.dismissPromptNotifs()
            // Entries logged before the listener was taken over reach the screen only from the snapshot.
            syncLogsFromSnapshot()
        }
    }

    /**
     * removeCallbacks first prevents a repeated onResume from running two tick chains. The first
     * tick comes TICK_MS later, since onResume refreshes right away.
     */
    private fun startUiTick() { handler.removeCallbacks(uiTick); handler.postDelayed(uiTick, TICK_MS) }
    private fun stopUiTick() { handler.removeCallbacks(uiTick) }

    /**
     * The same builder object is the text of tvLog. renderLog appends to it and sets it again.
     */
    private val logSb = SpannableStringBuilder()
    /** How many service log entries are already in logSb (after sync/render). */
    private var renderedLogs = 0

    /**
     * Receives BridgeService callbacks only while this activity holds the listener slot, from
     * attachToService until onPause.
     */
    private val uiListener = object : BridgeService.Listener {
        override fun onUiChanged() { refreshUi() }
        override fun onLog(entry: LogEntry) {
            renderLog(entry)
            // renderedLogs advances with each pushed entry, so syncLogsFromSnapshot treats that
            // many snapshot entries as already shown.
            renderedLogs++
        }
        override fun onCounters(rx: Long, tx: Long) {
            b.tvCounters.text = countersText(rx, tx)
        }

        override fun onEngineerChat(text: String) {
            // The text is wrapped by the eng_msg_tag template before it appears in the tvIncoming
            // banner and as a toast.
            val line = getString(R.string.eng_msg_tag, text)
            b.tvIncoming.text = line
            b.tvIncoming.visibility = View.VISIBLE
            toast(line)
        }

        override fun onRemoteSerialChanged(paramsChanged: Boolean) {
            // Only a change of serial parameters rewrites the form. syncSerialFieldsFromPrefs also
            // clears the chosen profile, because the form may no longer match it.
            if (paramsChanged && !isFinishing && !isDestroyed) syncSerialFieldsFromPrefs()
        }

        override fun onRemoteNotice(text: String) {
            if (isFinishing || isDestroyed) return
            b.tvIncoming.text = text
            b.tvIncoming.visibility = View.VISIBLE
            toast(text)
        }
    }

    /**
     * Color scheme of a status pill. setPill maps each state to a background drawable and a text
     * color.
     */
    private enum class PillState { IDLE, OK, WARN, BAD, ACCENT }

    // --------------------------------------------------------------------- lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Below API 33 this returns at once; from 33 on, notifications need a runtime grant.
        requestNotificationPermission()
        initSerialSpinners()
        // Adapters must exist before this call, because select matches stored values against the
        // adapter items.
        loadIntoFields()
        // Runs on a worker thread. Its result later replaces the brand placeholder set in
        // initSerialSpinners.
        loadProfilesSoon()
        // Listeners are bound after the fields are filled, so setting the switches in
        // loadIntoFields does not trigger saveFields.
        bindActions()

        setVersionText()
        checkUpdateSoon(manual = false)

        b.tvBrand.setOnClickListener { openSiteHome() }
        b.tvVersion.setOnClickListener { checkUpdateSoon(manual = true) }

        // tvLog gets the same builder that renderLog keeps appending to.
        b.tvLog.text = logSb
        // Renders whatever the service logged so far; later calls only add entries beyond
        // renderedLogs.
        syncLogsFromSnapshot()
        refreshUi()
    }

    override fun onStart() {
        super.onStart()
        // Catches up on entries logged while the listener was detached in onPause.
        syncLogsFromSnapshot()
    }

    override fun onResume() {
        super.onResume()
        // Taking the listener slot first means entries after this point come through onLog. The
        // takeover also syncs the snapshot.
        attachToService()
        syncLogsFromSnapshot()
        startUiTick()
        refreshUi()
    }

    override fun onPause() {
        super.onPause()
        stopUiTick()
        val svc = BridgeService.current()
        // Frees the slot only if it is still ours, leaving any other listener in place. Entries
        // logged after this are picked up from the snapshot on return.
        if (svc != null && svc.listener === uiListener) svc.listener = null
    }

    override fun onDestroy() {
        // The tick is stopped and the dialog and USB receiver are released before super.onDestroy.
        // Any exception from dismiss is ignored.
        stopUiTick()
        try { promptDialog?.dismiss() } catch (_: Exception) {}
        promptDialog = null
        unregisterPermissionReceiver()
        super.onDestroy()
    }

    private fun openSiteHome() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://serial-hub.example")))
        } catch (_: Exception) {
            toast(getString(R.string.toast_no_browser))
        }
    }

    /** @param manual Only for a tap on the version number: show the "latest" / "check failed" messages */
    private fun checkUpdateSoon(manual: Boolean) {
        // The fetch runs off the main thread, and any exception counts as no info. The result is
        // handled in a handler post, only if the activity is still alive.
        Thread {
            val info = try { AppUpdate.fetch() } catch (_: Exception) { null }
            handler.post {
                if (isFinishing || isDestroyed) return@post
                if (info == null) {
                    if (manual) toast(getString(R.string.update_check_failed))
                    return@post
                }
                // If the installed version can't be read, it counts as 0, so any fetched positive
                // code is then offered.
                val cur = try {
                    AppUpdate.currentVersionCode(this)
                } catch (_: Exception) {
                    0L
                }
                // For example, server 42 and installed 42 shows nothing, or the "latest" toast on
                // a manual tap.
                if (info.versionCode <= cur) {
                    if (manual) toast(getString(R.string.update_latest))
                    return@post
                }
                // Automatic: offer the same new build number again at most every 3 days
                if (!manual) {
                    val lastCode = Prefs.updateNotifyCode(this)
                    val lastAt = Prefs.updateNotifyAt(this)
                    // The offer is suppressed only for the same code within UPDATE_NOTIFY_GAP_MS
                    // of the last one; a different code is offered at once.
                    if (lastCode == info.versionCode &&
                        System.currentTimeMillis() - lastAt < UPDATE_NOTIFY_GAP_MS
                    ) {
                        return@post
                    }
                }
                // Manual checks are recorded too, which restarts the gap for the automatic check.
                Prefs.setUpdateNotified(this, info.versionCode, System.currentTimeMillis())
                showUpdateDialog(info)
            }
        }.start()
    }

    private fun showUpdateDialog(info: AppUpdate.Info) {
        val message = buildString {
            if (info.size > 0) {
                // Size in bytes is shown as MiB with one decimal: 5,767,168 / 1,048,576 = 5.5.
                append(getString(R.string.update_size, String.format(Locale.US, "%.1f", info.size / 1_048_576.0)))
                if (info.notes.isNotEmpty()) append("\n\n")
            }
            if (info.notes.isNotEmpty()) append(info.notes)
        }
        // An empty versionName falls back to a label such as "v42".
        val label = info.versionName.ifEmpty { "v" + info.versionCode }
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.update_title, label))
            .setMessage(message.trim())
            .setPositiveButton(R.string.update_now) { _, _ -> openDownload(info.url) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun openDownload(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            toast(getString(R.string.toast_no_browser))
        }
    }

    // --------------------------------------------------------------------- init

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) return
        // The grant result is not awaited; the screen carries on either way.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
    }

    private fun initSerialSpinners() {
        // Parameter spinners use the app's own item layouts; the vendor and model spinners use the
        // platform layouts.
        attachParam(b.spBaud,   resources.getStringArray(R.array.baud_entries).toList())
        attachParam(b.spData,   resources.getStringArray(R.array.data_entries).toList())
        attachParam(b.spParity, resources.getStringArray(R.array.parity_entries).toList())
        attachParam(b.spStop,   resources.getStringArray(R.array.stop_entries).toList())
        attachParam(b.spFlow,   resources.getStringArray(R.array.flow_entries).toList())
        // The vendor/model spinners get their items only once the config library has loaded
        attach(b.spBrand, listOf(getString(R.string.prof_loading)))
        attach(b.spModel, listOf(getString(R.string.prof_pick_model)))
    }

    private fun attach(sp: Spinner, values: List<String>) {
        val ad = ArrayAdapter(this, android.R.layout.simple_spinner_item, values)
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp.adapter = ad
    }

    private fun attachParam(sp: Spinner, values: List<String>) {
        val ad = ArrayAdapter(this, R.layout.spinner_field, values)
        ad.setDropDownViewResource(R.layout.spinner_field_dropdown)
        sp.adapter = ad
    }

    /**
     * Fills the form from Prefs. A blank session code is generated and saved at once, so the code
     * shown always matches what is stored.
     */
    private fun loadIntoFields() {
        val c = Prefs.loadCloud(this)
        // The URL is fixed and not among the UI fields
        if (c.code.isBlank()) c.code = Codes.generate()
        Prefs.saveCloud(this, c)
        b.tvCode.text = c.code
        b.etLabel.setText(c.label)
        b.swAuto.isChecked = c.autoReconnect

        val s = Prefs.loadSerial(this)
        select(b.spBaud,   s.baud.toString())
        select(b.spData,   s.dataBits.toString())
        select(b.spParity, s.parityChar.toString())
        select(b.spStop,   s.stopBits.toString())
        select(b.spFlow,   flowDisplay(s.flow))

        b.swDemo.isChecked    = Prefs.demo(this)
        b.swConfirm.isChecked = Prefs.confirmJoin(this)
        b.swTrustCfg.isChecked = Prefs.trustRemoteConfig(this)
    }

    /**
     * Selects the first adapter item whose text equals value exactly. If none matches, the
     * selection is left as it was, so a stored baud missing from baud_entries keeps the previous
     * choice.
     */
    private fun select(sp: Spinner, value: String) {
        val ad = sp.adapter ?: return
        for (i in 0 until ad.count) {
            if (ad.getItem(i).toString() == value) { sp.setSelection(i); return }
        }
    }

    private fun setVersionText() {
        val name = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        // A missing version name shows just "v".
        b.tvVersion.text = "v$name"
    }

    /**
     * Writes every field back into Prefs. The stored objects are loaded first, so settings not on
     * this screen are kept.
     */
    private fun saveFields() {
        val c = Prefs.loadCloud(this)
        // The URL is always overwritten with the server address (Prefs.serverUrl), whatever was stored.
        c.url = Prefs.serverUrl()
        // Trimmed and uppercased, so a code typed or generated in lower case is stored in upper
        // case.
        c.code = b.tvCode.text.toString().trim().uppercase()
        c.label = b.etLabel.text.toString().trim()
        c.autoReconnect = b.swAuto.isChecked
        Prefs.saveCloud(this, c)

        val s = Prefs.loadSerial(this)
        // Items that don't parse fall back to baud 9600, 8 data bits and 1 stop bit.
        s.baud     = b.spBaud.selectedItem.toString().toIntOrNull() ?: 9600
        s.dataBits = b.spData.selectedItem.toString().toIntOrNull() ?: 8
        // Parity is read by spinner position, not by text, and translated by indexToParity.
        s.parity   = indexToParity(b.spParity.selectedItemPosition)
        s.stopBits = b.spStop.selectedItem.toString().toIntOrNull() ?: 1
        // Only the exact item text "RTS/CTS" stores "hardware"; any other item stores "none".
        s.flow     = if (b.spFlow.selectedItem.toString() == "RTS/CTS") "hardware" else "none"
        Prefs.saveSerial(this, s)

        Prefs.setDemo(this, b.swDemo.isChecked)
        Prefs.setConfirmJoin(this, b.swConfirm.isChecked)
        Prefs.setTrustRemoteConfig(this, b.swTrustCfg.isChecked)
    }

    /** Brings the serial block in the UI in line with the stored prefs and resets the profile choice. */
    private fun syncSerialFieldsFromPrefs() {
        val s = Prefs.loadSerial(this)
        select(b.spBaud,   s.baud.toString())
        select(b.spData,   s.dataBits.toString())
        select(b.spParity, s.parityChar.toString())
        select(b.spStop,   s.stopBits.toString())
        select(b.spFlow,   flowDisplay(s.flow))
        // Remote values need not match any profile, so the stored profile, the brand selection and
        // the model list are all reset.
        Prefs.setLastProfileId(this, "")
        lastBrandFilledKey = ""
        b.spBrand.setSelection(0)
        fillModelForBrand("")
        hideNote()
        toast(getString(R.string.remote_cfg_ui_sync))
    }

    private fun bindActions() {
        b.btnConnect.setOnClickListener {
            if (b.etLabel.text.toString().trim().isEmpty()) {
                toast(getString(R.string.err_need_label)); b.etLabel.requestFocus(); return@setOnClickListener
            }
            // Saving first means Prefs hold the on-screen values when the service handles CONNECT.
            saveFields()
            requestBatteryOptimizationIfNeeded()
            startAction("com.alrora.bridge.action.CONNECT")
            refreshUi()
        }
        b.btnDisconnect.setOnClickListener {
            saveFields()
            // Without a running service there is nothing to stop, so the screen is only refreshed.
            val svc = BridgeService.current()
            if (svc == null) {
                refreshUi()
                return@setOnClickListener
            }
            // Pending joins are dropped and the local prompt closed before disconnectNow, so no
            // stale join dialog stays on screen.
            svc.abandonPendingJoins()
            clearPrompt()
            svc.disconnectNow()
            refreshUi()
        }
        b.btnRegen.setOnClickListener {
            // The code is not changed while connecting or in a session
            val svc = BridgeService.current()
            if (svc?.roleOk == true || svc?.connecting == true) {
                toast(getString(R.string.toast_disconnect_first))
                return@setOnClickListener
            }
            // The new code goes through tvCode into saveFields, which stores it.
            b.tvCode.text = Codes.generate()
            saveFields()
        }
        b.btnCopyInvite.setOnClickListener {
            saveFields()
            // If inviteUrl returns null, nothing is copied and no toast appears.
            val inv = Codes.inviteUrl(Prefs.loadCloud(this).url, b.tvCode.text.toString().trim()) ?: return@setOnClickListener
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", inv))
            toast(getString(R.string.toast_invite_copied))
        }
        b.btnOpenInvite.setOnClickListener {
            saveFields()
            val inv = Codes.inviteUrl(Prefs.loadCloud(this).url, b.tvCode.text.toString().trim()) ?: return@setOnClickListener
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(inv))) }
            catch (e: Exception) { toast(getString(R.string.toast_no_browser)) }
        }
        b.swAuto.setOnCheckedChangeListener { _, _ -> saveFields() }
        // Each switch change saves all fields at once. The confirm and trust switches also push
        // the new policy to a running service.
        b.swConfirm.setOnCheckedChangeListener { _, _ -> saveFields(); BridgeService.current()?.sendPolicy() }
        b.swTrustCfg.setOnCheckedChangeListener { _, on ->
            saveFields()
            BridgeService.current()?.sendPolicy()
            toast(getString(if (on) R.string.toast_trust_cfg_on else R.string.toast_trust_cfg_off))
        }
        b.swDemo.setOnCheckedChangeListener { _, on ->
            saveFields()
            // Demo mode is sent to a running service only; otherwise it is just stored in Prefs.
            if (BridgeService.current() != null) {
                startService(Intent(this, BridgeService::class.java)
                    .setAction("com.alrora.bridge.action.SET_DEMO").putExtra("demo", on))
            }
        }

        b.btnScan.setOnClickListener { scanDevices() }
        b.spDevice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // pos indexes devices directly. With the "no device" placeholder, devices is empty
                // and the result is null.
                pendingDevice = devices.getOrNull(pos)
                b.tvAdapter.text = pendingDevice?.let { describeDevice(it) } ?: ""
            }
            override fun onNothingSelected(p: AdapterView<*>?) { pendingDevice = null }
        }

        // Vendor → model cascade; each model choice applies all its parameters directly
        b.spBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { onBrandPicked(pos) }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        b.spModel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { onModelPicked(pos) }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        b.btnOpenSerial.setOnClickListener {
            saveFields()
            // Demo mode blocks opening a real port.
            if (b.swDemo.isChecked) { toast(getString(R.string.toast_demo_first)); return@setOnClickListener }
            // With nothing selected, a scan runs first; scanDevices selects the first device
            // found, if any.
            if (pendingDevice == null) scanDevices()
            val d = pendingDevice ?: run { toast(getString(R.string.toast_no_usb)); return@setOnClickListener }
            val usb = getSystemService(Context.USB_SERVICE) as UsbManager
            // Without permission, the open is deferred to the broadcast receiver, which starts
            // USB_OPEN only once permission is granted.
            if (usb.hasPermission(d)) startAction("com.alrora.bridge.action.USB_OPEN", d) else requestUsbPermission(d)
            refreshUi()
        }
        b.btnCloseSerial.setOnClickListener {
            startAction("com.alrora.bridge.action.USB_CLOSE")
            refreshUi()
        }

        // 发言人 ↔ 对方
        b.btnSendText.setOnClickListener { sendTextToEngineers() }
        // Saving before the picker opens means sendFieldMedia reads the current session code from
        // Prefs.
        b.btnSendPhoto.setOnClickListener {
            saveFields()
            pickImage.launch("image/*")
        }
        b.btnSendVideo.setOnClickListener {
            saveFields()
            pickVideo.launch("video/*")
        }
    }

    /**
     * A single shared runnable, so sendStat can cancel a pending clear.
     */
    private val clearSendStat = Runnable { b.tvSendStat.text = "" }

    /**
     * Each new message restarts the timer, so the latest message stays visible for a full 5 s.
     */
    private fun sendStat(msg: String) {
        b.tvSendStat.text = msg
        handler.removeCallbacks(clearSendStat)
        handler.postDelayed(clearSendStat, 5000L)
    }

    private fun sendTextToEngineers() {
        val text = b.etSendText.text.toString().trim()
        if (text.isEmpty()) return
        val svc = BridgeService.current()
        // Text is sent only when roleOk is true. If sendChatText returns false, the typed text is
        // kept and the same message as for no cloud is shown.
        if (svc?.roleOk == true) {
            if (svc.sendChatText(text)) {
                b.etSendText.setText("")
                sendStat(getString(R.string.send_txt_ok))
            } else sendStat(getString(R.string.send_need_cloud))
        } else sendStat(getString(R.string.send_need_cloud))
    }

    private fun sendFieldMedia(uri: Uri, kind: String) {
        val svc = BridgeService.current()
        // Checked on the main thread before any upload work starts.
        if (svc?.roleOk != true) {
            sendStat(getString(R.string.send_need_cloud))
            return
        }
        val cloud = Prefs.loadCloud(this)
        val isImg = kind == "img"
        sendStat(getString(R.string.send_uploading))
        Thread {
            try {
                // Name and type lookups may fail. They then stay empty, and an empty type fails
                // the allow-list check below.
                var name = ""
                var mime = ""
                try {
                    contentResolver.query(uri, null, null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (idx >= 0) name = c.getString(idx) ?: ""
                        }
                    }
                    mime = contentResolver.getType(uri) ?: ""
                } catch (_: Exception) {}
                val okMime = if (isImg) {
                    listOf("image/jpeg", "image/png", "image/gif", "image/webp")
                } else {
                    listOf("video/mp4", "video/webm")
                }
                // Only these exact MIME types pass; for example image/heic or video/quicktime is
                // rejected before any byte is read.
                if (mime !in okMime) throw IOException(getString(R.string.send_type_nope))
                // 8 MiB = 8,388,608 bytes for images and 64 MiB = 67,108,864 for videos. Reading
                // stops as soon as the file passes the limit, so a larger one is never held whole.
                val maxBytes = if (isImg) 8L * 1024 * 1024 else 64L * 1024 * 1024
                val bytes = contentResolver.openInputStream(uri)?.use { ins ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var n = 0
                    // Size is checked before each read, so at most one buffer beyond maxBytes is
                    // held, which the check below then rejects.
                    while (out.size() <= maxBytes && ins.read(buf).also { n = it } >= 0) out.write(buf, 0, n)
                    out.toByteArray()
                } ?: throw IOException(getString(R.string.send_fail))
                if (bytes.size > maxBytes) throw IOException(getString(R.string.send_too_large))
                // A server URL that httpBase can't turn into an HTTP base fails the upload with
                // its own message.
                val base = Codes.httpBase(cloud.url) ?: throw IOException(getString(R.string.send_bad_url))
                // Both the session code and the file name are URL-encoded. An unnamed file sends
                // an empty name.
                val postUrl = "$base/api/field-media?session=${Uri.encode(cloud.code)}&name=${Uri.encode(name)}"
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url(postUrl)
                    .header("Content-Type", mime)
                    .post(bytes.toRequestBody(mime.toMediaType()))
                    .build()
                client.newCall(req).execute().use { resp ->
                    val bodyStr = resp.body?.string().orEmpty()
                    // Any status other than 200 fails, even other 2xx codes. 404 and 413 get fixed
                    // messages; any other status shows up to 120 characters of the reply body, or
                    // "HTTP <code>" when the body is blank.
                    if (resp.code != 200) {
                        val msg = when (resp.code) {
                            404 -> getString(R.string.send_session_gone)
                            413 -> getString(R.string.send_too_large)
                            else -> bodyStr.take(120).ifBlank { "HTTP ${resp.code}" }
                        }
                        throw IOException(msg)
                    }
                    handler.post { sendStat(getString(if (isImg) R.string.send_img_ok else R.string.send_vid_ok)) }
                }
            } catch (e: Exception) {
                // Every failure lands here, including the IOExceptions thrown above, and is shown
                // after the generic failure text.
                handler.post { sendStat(getString(R.string.send_fail) + ": " + (e.message ?: "")) }
            }
        }.start()
    }

    /**
     * Counterpart of the flow mapping in saveFields: "hardware" shows as "RTS/CTS", and anything
     * else, including null, shows as "None".
     */
    private fun flowDisplay(flow: String?): String = if (flow == "hardware") "RTS/CTS" else "None"

    /**
     * Position 1 stores 2 and position 2 stores 1; any other position stores 0. parityToIndex
     * applies the same swap, so each undoes the other.
     */
    private fun indexToParity(i: Int): Int = when (i) { 1 -> 2; 2 -> 1; else -> 0 }
    private fun parityToIndex(p: Int): Int = when (p) { 1 -> 2; 2 -> 1; else -> 0 }

    // --------------------------------------------------------------------- config profiles (vendor/model)

    /** Bilingual label for the UI: English, plus Chinese when the UI language is zh. */
    private fun brandLabel(name: String, zh: String): String {
        // With a zh locale and a non-blank zh that differs from name, the result is "<name> /
        // <zh>"; in every other case it is just name.
        val lang = Locale.getDefault().language
        return if (lang.startsWith("zh") && zh.isNotBlank() && zh != name) "$name / $zh" else name
    }

    /**
     * For example, model "X1" with family "F" gives "X1 · F"; a blank family gives just "X1".
     */
    private fun modelLabel(p: ProfileItem): String =
        if (p.family.isBlank()) p.model else "${p.model} · ${p.family}"

    /**
     * For example, 9600 baud, 8 data bits, parity "even", 1 stop bit and flow "hardware" give
     * "9600-8E-1 · flow RTS/CTS". Any parity other than even or odd shows as N.
     */
    private fun profileParamsText(p: ProfileParams): String {
        val par = when (p.parity) { "even" -> "E"; "odd" -> "O"; else -> "N" }
        return "${p.baud}-${p.dataBits}$par-${p.stopBits} · flow ${if (p.flow == "hardware") "RTS/CTS" else "none"}"
    }

    private fun showNote(text: String) {
        b.tvProfNote.text = text
        b.tvProfNote.visibility = View.VISIBLE
    }

    private fun hideNote() {
        b.tvProfNote.text = ""
        b.tvProfNote.visibility = View.GONE
    }

    /** Loads the config library from the server and fills the vendor spinner. */
    private fun loadProfilesSoon() {
        // Fetching and parsing happen on this thread; only the finished lists are handed to the
        // main thread.
        Thread {
            try {
                val base = Codes.httpBase(Prefs.serverUrl())
                    ?: throw IOException("no server")
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                // A non-200 status, an I/O error or a JSON error all land in the catch below,
                // which shows the offline note.
                val body = client.newCall(Request.Builder().url("$base/api/console-profiles").build()).execute().use { resp ->
                    if (resp.code != 200) throw IOException("HTTP ${resp.code}")
                    resp.body?.string().orEmpty()
                }
                val root = JSONObject(body)

                val brands = ArrayList<ProfileBrand>()
                val bArr = root.optJSONArray("brands")
                if (bArr != null) for (i in 0 until bArr.length()) {
                    val o = bArr.getJSONObject(i)
                    // optString returns "" for absent keys, so a brand without fields gets an
                    // empty key and label.
                    brands.add(ProfileBrand(o.optString("key"), brandLabel(o.optString("name"), o.optString("zh"))))
                }

                val items = ArrayList<ProfileItem>()
                val iArr = root.optJSONArray("items")
                if (iArr != null) for (i in 0 until iArr.length()) {
                    val o = iArr.getJSONObject(i)
                    val bo = o.optJSONObject("brand")
                    // Each item carries its own brand object, and that key is what ties it to an
                    // entry in profileBrands.
                    val bkey = bo?.optString("key") ?: ""
                    val blab = brandLabel(bo?.optString("name") ?: "", bo?.optString("zh") ?: "")
                    // The defaults 9600/8/1/none/none apply only when the whole params object is
                    // missing. A present object lacking a key yields optInt's 0 or optString's ""
                    // instead.
                    val po = o.optJSONObject("params")
                    items.add(ProfileItem(
                        id = o.optString("id"),
                        brandKey = bkey,
                        brandLabel = blab,
                        model = o.optString("model"),
                        family = o.optString("family"),
                        params = ProfileParams(
                            baud = po?.optInt("baud") ?: 9600,
                            dataBits = po?.optInt("dataBits") ?: 8,
                            stopBits = po?.optInt("stopBits") ?: 1,
                            parity = po?.optString("parity") ?: "none",
                            flow = po?.optString("flow") ?: "none",
                        ),
                    ))
                }

                // The lists are replaced on the main thread, where the spinner callbacks read
                // them.
                handler.post {
                    profileBrands = brands
                    profiles = items
                    // An empty brand list is shown the same way as a failed load.
                    if (brands.isEmpty()) {
                        attach(b.spBrand, listOf(getString(R.string.prof_any_brand)))
                        showNote(getString(R.string.prof_offline))
                    } else {
                        fillProfileBrands()
                        restoreLastProfile()
                    }
                }
            } catch (_: Exception) {
                handler.post {
                    attach(b.spBrand, listOf(getString(R.string.prof_any_brand)))
                    showNote(getString(R.string.prof_offline))
                }
            }
        }.start()
    }

    /**
     * Position 0 is always the "any" placeholder, which shifts every brand by one; the model
     * spinner is reset to its placeholder.
     */
    private fun fillProfileBrands() {
        val labels = ArrayList<String>()
        labels.add(getString(R.string.prof_any_brand))
        labels.addAll(profileBrands.map { it.label })
        attach(b.spBrand, labels)
        attach(b.spModel, listOf(getString(R.string.prof_pick_model)))
    }

    /**
     * The same shift applies: model position i+1 is the i-th profile with this brand key, in
     * library order. onModelPicked and restoreLastProfile rely on this order.
     */
    private fun fillModelForBrand(brandKey: String) {
        val labels = ArrayList<String>()
        labels.add(getString(R.string.prof_pick_model))
        labels.addAll(profiles.filter { it.brandKey == brandKey }.map { modelLabel(it) })
        attach(b.spModel, labels)
    }

    private fun onBrandPicked(pos: Int) {
        // pos 0 = the "any" placeholder (no match); otherwise a listed vendor group
        val key = profileBrands.getOrNull(pos - 1)?.key
        if (key == lastBrandFilledKey) return   // no reset (e.g. after the restore or the offline note)
        lastBrandFilledKey = key ?: ""
        hideNote()
        fillModelForBrand(key ?: "")
    }

    /**
     * Rebuilds the same filtered list as fillModelForBrand to map pos back to an item. The model
     * placeholder or the "any" brand leaves the form untouched.
     */
    private fun onModelPicked(pos: Int) {
        val brandPos = b.spBrand.selectedItemPosition - 1
        val key = profileBrands.getOrNull(brandPos)?.key ?: return
        val items = profiles.filter { it.brandKey == key }
        val item = items.getOrNull(pos - 1) ?: return
        applyProfile(item)
    }

    /** Applies all of a profile's parameters directly to the form and saves it. */
    private fun applyProfile(p: ProfileItem) {
        val pr = p.params
        select(b.spBaud,   pr.baud.toString())
        select(b.spData,   pr.dataBits.toString())
        select(b.spStop,   pr.stopBits.toString())
        // Parity is selected by letter, so it takes effect only if the parity items read exactly
        // N, E or O.
        select(b.spParity, when (pr.parity) { "even" -> "E"; "odd" -> "O"; else -> "N" })
        select(b.spFlow,   flowDisplay(pr.flow))

        showNote(p.brandLabel + " · " + modelLabel(p) + "  —  " + profileParamsText(pr))
        // Stored so that restoreLastProfile can select the model again after the library reloads.
        Prefs.setLastProfileId(this, p.id)
        // Saving here puts the applied parameters into Prefs immediately, without another button
        // press.
        saveFields()

        // Serial port open → hint to reopen it
        val svc = BridgeService.current()
        // Nothing is reopened here; the toast only suggests doing it.
        if (svc != null && svc.serialOpen) {
            toast(getString(R.string.prof_reopen))
        }
    }

    /** Selects the last chosen profile again. */
    private fun restoreLastProfile() {
        val id = Prefs.lastProfileId(this)
        // Returns silently when the id is blank, no longer in the library, or its brand is
        // missing.
        if (id.isBlank()) return
        val item = profiles.firstOrNull { it.id == id } ?: return
        val brandPos = profileBrands.indexOfFirst { it.key == item.brandKey }
        if (brandPos < 0) return
        // Set before setSelection, so the brand callback sees the same key and does not replace
        // the model list filled below.
        lastBrandFilledKey = item.brandKey
        b.spBrand.setSelection(brandPos + 1)
        fillModelForBrand(item.brandKey)
        val models = profiles.filter { it.brandKey == item.brandKey }
        val mPos = models.indexOfFirst { it.id == id }
        // The +1 skips the placeholder. Selecting the model lets onModelPicked apply the profile.
        if (mPos >= 0) b.spModel.setSelection(mPos + 1)
    }

    // --------------------------------------------------------------------- USB scan / permission

    private fun scanDevices() {
        // The list is rebuilt from scratch on each scan, and a prober failure counts as no
        // devices.
        devices.clear()
        val usb = getSystemService(Context.USB_SERVICE) as UsbManager
        val drivers: List<UsbSerialDriver> = try { UsbSerialProber.getDefaultProber().findAllDrivers(usb) }
        catch (e: Exception) { emptyList() }

        val names = ArrayList<String>()
        // devices and names are filled together, keeping spinner positions and list indices
        // aligned.
        for (d in drivers) { devices.add(d.device); names.add(describeDevice(d.device)) }

        if (devices.isEmpty()) {
            pendingDevice = null
            // This placeholder adapter has one item while devices is empty, so selecting it yields
            // null from getOrNull.
            b.spDevice.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
                listOf(getString(R.string.no_device_found)))
            b.tvAdapter.text = ""
            toast(getString(R.string.toast_no_usb))
            return
        }
        attachDeviceNames(names)
        // pendingDevice is assigned directly, so it is set even before the spinner callback runs.
        b.spDevice.setSelection(0)
        pendingDevice = devices[0]
        b.tvAdapter.text = describeDevice(devices[0])
    }

    private fun attachDeviceNames(names: List<String>) {
        val ad = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        b.spDevice.adapter = ad
    }

    private fun describeDevice(d: UsbDevice): String {
        val vidpid = "USB ${hex4(d.vendorId)}:${hex4(d.productId)}"
        // If reading productName throws, the label falls back to the ID pair alone, such as "USB
        // 001A:002B".
        val n = try { d.productName } catch (e: Exception) { null }
        return if (!n.isNullOrBlank()) "$n ($vidpid)" else vidpid
    }

    /**
     * For example, 0x1A gives "1a", then "1A", then "001A". Values longer than four hex digits are
     * not cut.
     */
    private fun hex4(v: Int): String = Integer.toHexString(v).uppercase(Locale.ROOT).padStart(4, '0')

    @Suppress("DEPRECATION")
    private fun requestUsbPermission(device: UsbDevice) {
        // Drops any earlier receiver, so only the latest request is listened to.
        unregisterPermissionReceiver()
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                // One-shot: the receiver unregisters itself on the first matching broadcast.
                unregisterPermissionReceiver()
                val ok = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // The device is read from the broadcast itself; a grant without a device extra
                // counts as denied.
                val dev = usbDeviceFrom(intent)
                if (ok && dev != null) startAction("com.alrora.bridge.action.USB_OPEN", dev)
                else toast(getString(R.string.toast_usb_denied))
            }
        }
        permissionReceiver = r
        // Not exported, so broadcasts are accepted only from this app or the system.
        ContextCompat.registerReceiver(this, r, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request. A
        // mutability flag is required when targeting API 31 or later; it must be mutable, so the
        // system can fill in the device and grant extras.
        val pi = PendingIntent.getBroadcast(this, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        (getSystemService(Context.USB_SERVICE) as UsbManager).requestPermission(device, pi)
    }

    private fun unregisterPermissionReceiver() {
        permissionReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        permissionReceiver = null
    }

    @Suppress("DEPRECATION")
    private fun usbDeviceFrom(intent: Intent): UsbDevice? {
        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // call.
        return if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }

    // --------------------------------------------------------------------- service actions

    private fun startAction(action: String, device: UsbDevice? = null) {
        // Every service command goes through here. The optional device travels as the "device"
        // extra.
        val intent = Intent(this, BridgeService::class.java).setAction(action)
        if (device != null) intent.putExtra("device", device)
        // A service started this way must enter the foreground shortly after it starts.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun requestBatteryOptimizationIfNeeded() {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return

        val now = System.currentTimeMillis()
        val lastAsk = Prefs.batteryAskAt(this)
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so the prompt appears at most once a week. The
        // time is stored before asking, so a declined or failed prompt also waits a week.
        if (now - lastAsk < 7L * 24 * 60 * 60 * 1000) return
        Prefs.setBatteryAskAt(this, now)

        try {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName"))
            )
        } catch (_: Exception) {
            // If the direct request screen can't open, the general settings list is tried; a
            // second failure is ignored.
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (_: Exception) { }
        }
    }

    // --------------------------------------------------------------------- UI refresh / log

    private fun refreshUi() {
        val svc = BridgeService.current()

        // The order sets priority: a granted role shows online even while connecting, and
        // requested without either shows reconnecting.
        if (svc?.roleOk == true) setPill(b.tvCloud, PillState.OK, getString(R.string.status_cloud_online))
        else if (svc?.connecting == true) setPill(b.tvCloud, PillState.WARN, getString(R.string.status_cloud_connecting))
        else if (svc?.requested == true) setPill(b.tvCloud, PillState.WARN, getString(R.string.status_cloud_reconnect))
        else setPill(b.tvCloud, PillState.IDLE, getString(R.string.status_cloud_idle))

        // Demo mode outranks an open port in the serial pill.
        if (svc?.demoOn == true) setPill(b.tvSerial, PillState.WARN, getString(R.string.status_serial_demo))
        else if (svc?.serialOpen == true) setPill(b.tvSerial, PillState.OK,
            getString(R.string.status_serial_open) + " " + (svc?.serialLabel ?: ""))
        else setPill(b.tvSerial, PillState.IDLE, getString(R.string.status_serial_idle))

        // connected includes connecting, so Connect stays disabled during an attempt and
        // Disconnect can cancel it.
        val connected = (svc?.connecting == true || svc?.roleOk == true)
        val serialOpen = (svc?.serialOpen == true)
        b.btnConnect.isEnabled = !connected
        b.btnDisconnect.isEnabled = connected
        b.btnOpenSerial.isEnabled = !serialOpen && (svc?.demoOn != true)
        b.btnCloseSerial.isEnabled = serialOpen
        // Demo mode can't be toggled while a real port is open.
        b.swDemo.isEnabled = !serialOpen
        // Auto-reconnect shows only the stored preference
        val autoPref = Prefs.loadCloud(this).autoReconnect
        // The comparison avoids a redundant set. When it does change, the switch listener runs
        // saveFields, which stores the same value back.
        if (b.swAuto.isChecked != autoPref) b.swAuto.isChecked = autoPref

        b.tvCounters.text = countersText(svc?.rx() ?: 0L, svc?.tx() ?: 0L)

        // Every refresh, whether from a tick or a callback, also advances the join prompt queue.
        pumpJoinPrompt()
    }

    private fun countersText(rx: Long, tx: Long): String = "RX $rx  ·  TX $tx"

    // -- Join request --

    private fun pumpJoinPrompt() {
        if (isFinishing || isDestroyed) return
        val svc = BridgeService.current() ?: return
        // The open dialog's request is no longer queued → close the dialog
        val live = svc.joinQueueSnapshot()
        val curId = promptClientId
        if (curId != null && live.none { it.first == curId }) {
            clearPrompt()
        }
        // One dialog at a time: while a prompt is open, later requests wait in the service queue.
        if (promptClientId != null) return
        val next = live.firstOrNull() ?: return
        // The first entry of the snapshot is shown next.
        showJoinPrompt(next.first, next.second)
    }

    private fun showJoinPrompt(clientId: String, name: String) {
        promptClientId = clientId
        promptDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_join_title)
            .setMessage(getString(R.string.dialog_join_msg, name))
            .setPositiveButton(R.string.notif_join_allow) { _, _ -> resolveJoin(clientId, true) }
            .setNegativeButton(R.string.notif_join_deny) { _, _ -> resolveJoin(clientId, false) }
            .setOnCancelListener { resolveJoin(clientId, false) }
            .show()
    }

    private fun resolveJoin(clientId: String, approve: Boolean) {
        // Clears promptClientId only if it still refers to this client, so a newer prompt's id is
        // not lost.
        if (promptClientId == clientId) promptClientId = null
        try { promptDialog?.dismiss() } catch (_: Exception) {}
        promptDialog = null
        // The answer reaches the service only if one is running.
        BridgeService.current()?.answerJoin(clientId, approve)
    }

    /**
     * Closes the dialog without sending an answer; used when the request left the queue and on
     * disconnect.
     */
    private fun clearPrompt() {
        promptClientId = null
        try { promptDialog?.dismiss() } catch (_: Exception) {}
        promptDialog = null
    }

    private fun setPill(tv: TextView, state: PillState, text: String) {
        // IDLE falls to the else branch, as would any future state without its own pair.
        val (bgRes, fgRes) = when (state) {
            PillState.OK    -> R.drawable.pill_ok to R.color.pill_ok_fg
            PillState.WARN  -> R.drawable.pill_warn to R.color.pill_warn_fg
            PillState.BAD   -> R.drawable.pill_bad to R.color.pill_bad_fg
            PillState.ACCENT-> R.drawable.pill_accent to R.color.pill_accent_fg
            else            -> R.drawable.pill_idle to R.color.pill_idle_fg
        }
        tv.setBackgroundResource(bgRes)
        tv.setTextColor(ContextCompat.getColor(this, fgRes))
        tv.text = text
    }

    private fun syncLogsFromSnapshot() {
        // With no service the list is empty. If entries were already rendered, that counts as
        // shrinking, and the log is cleared.
        val list = BridgeService.current()?.logSnapshot() ?: emptyList()
        // 服务侧日志变短时，已渲染索引可能超前 → 全量重绘
        if (renderedLogs > list.size) {
            logSb.clear()
            renderedLogs = 0
        }
        // For example, renderedLogs 3 and list size 5: entries 3 and 4 are rendered, and
        // renderedLogs ends at 5.
        while (renderedLogs < list.size) {
            renderLog(list[renderedLogs])
            renderedLogs++
        }
    }

    private fun renderLog(e: LogEntry) {
        // Past LOG_CHAR_LIMIT (120,000 chars) the whole buffer is dropped rather than trimmed;
        // renderedLogs keeps counting the service entries already taken, so none is shown again.
        if (logSb.length > LOG_CHAR_LIMIT) {
            logSb.clear()
        }
        val colorTime = ContextCompat.getColor(this, R.color.muted)
        val colorMsg = when (e.level) {
            'O' -> ContextCompat.getColor(this, R.color.green)
            'W' -> ContextCompat.getColor(this, R.color.amber)
            'E' -> ContextCompat.getColor(this, R.color.red)
            else -> ContextCompat.getColor(this, R.color.fg)
        }
        // Two spans are set: the "[time] " prefix in the muted color, then the message in its
        // level color.
        var start = logSb.length
        logSb.append("[").append(e.timeText).append("] ")
        logSb.setSpan(
            ForegroundColorSpan(colorTime),
            start,
            logSb.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        start = logSb.length
        logSb.append(e.message).append('\n')
        // The message span ends before the newline, so the newline stays uncolored.
        logSb.setSpan(
            ForegroundColorSpan(colorMsg),
            start,
            logSb.length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Setting the text again shows the appended content. The scroll to the bottom is posted,
        // so it runs after the current main-thread work.
        b.tvLog.text = logSb
        (b.tvLog.parent as? ScrollView)?.post {
            (b.tvLog.parent as? ScrollView)?.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
