/*
 * Robolectric tests cover the main screen's stored fields, its serial settings and model profiles,
 * code regeneration, the invite link and the update check. Most tests seed Prefs or the relay,
 * launch, check views and saved Prefs, then destroy and relaunch to check that the settings are
 * restored.
 */
package com.alrora.bridge

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import host.Host
import org.robolectric.Shadows.shadowOf

class MainScreenTest : Screen() {

    /**
     * Gives the data of the next started activity if it is a VIEW intent, otherwise null.
     */
    private fun nextBrowsed(): String? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * Profiles load from the relay after launch; until then the brand spinner holds only its
     * placeholder.
     */
    private fun awaitProfiles() = await("profiles") { view<Spinner>(R.id.spBrand).adapter.count > 1 }

    @Test
    fun startShowsStoredFieldsAndKeepsTheCode() {
        Prefs.saveCloud(app, CloudParams(label = "rack 3", autoReconnect = false))
        // Parity code 2 is shown as E and flow "hardware" as RTS/CTS.
        Prefs.saveSerial(app, SerialParams(115200, 7, 2, 2, "hardware"))
        Prefs.setConfirmJoin(app, true)
        launch()
        val code = code()
        // At startup any capital letter and any four digits are accepted; regenerated codes at 810
        // are held to a narrower set.
        assertTrue(code, code.matches(Regex("[A-Z][0-9]{4}")))
        assertEquals(code, Prefs.loadCloud(app).code)
        assertEquals("rack 3", text(R.id.etLabel))
        assertEquals(listOf("115200", "7", "E", "2", "RTS/CTS"),
            listOf(R.id.spBaud, R.id.spData, R.id.spParity, R.id.spStop, R.id.spFlow).map { selected(it) })
        assertEquals(false to true, view<CompoundButton>(R.id.swAuto).isChecked to
            view<CompoundButton>(R.id.swConfirm).isChecked)
        assertEquals("v1.0.0", text(R.id.tvVersion))
        assertEquals("Cloud: idle", text(R.id.tvCloud))
        assertEquals("Serial: idle", text(R.id.tvSerial))
        assertEquals("RX 0  ·  TX 0", text(R.id.tvCounters))
        controller.pause().stop().destroy()
        launch()
        assertEquals(code, code())
    }

    @Test
    fun pickingAModelAppliesAndSavesItsParametersAndIsRestored() {
        launch()
        awaitProfiles()
        select(R.id.spBrand, 3)
        assertEquals(listOf("Pick a model", "Smart-UPS · legacy port"),
            (0 until 2).map { view<Spinner>(R.id.spModel).adapter.getItem(it).toString() })
        select(R.id.spModel, 1)
        assertEquals(listOf("2400", "7", "E", "2", "RTS/CTS"),
            listOf(R.id.spBaud, R.id.spData, R.id.spParity, R.id.spStop, R.id.spFlow).map { selected(it) })
        // Choosing a model saves its parameters at once, with no separate save step.
        assertEquals(SerialParams(2400, 7, 2, 2, "hardware"), Prefs.loadSerial(app))
        assertEquals("APC · Smart-UPS · legacy port  —  2400-7E-2 · flow RTS/CTS", text(R.id.tvProfNote))
        controller.pause().stop().destroy()
        launch()
        awaitProfiles()
        assertEquals("APC" to "Smart-UPS · legacy port", selected(R.id.spBrand) to selected(R.id.spModel))
    }

    @Test
    fun relayDownLeavesTheAnyBrandPlaceholderAndTheOfflineNote() {
        relay.shutdown()
        launch()
        await("offline note") { view<View>(R.id.tvProfNote).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.prof_offline), text(R.id.tvProfNote))
        // With the relay down the brand list keeps only its placeholder.
        assertEquals(1, view<Spinner>(R.id.spBrand).adapter.count)
        assertEquals("Any brand", selected(R.id.spBrand))
    }

    @Test
    fun serialSettingsAreSavedWithTheirCodesAndReloaded() {
        launch()
        select(R.id.spParity, 2)
        select(R.id.spFlow, 1)
        click(R.id.swAuto)
        // Spinner position 2 stores parity 1 and flow position 1 stores hardware; after the switch
        // back, positions 1 and 0 store parity 2 (shown as E) and none.
        assertEquals(1 to "hardware", Prefs.loadSerial(app).let { it.parity to it.flow })
        select(R.id.spParity, 1)
        select(R.id.spFlow, 0)
        click(R.id.swAuto)
        assertEquals(2 to "none", Prefs.loadSerial(app).let { it.parity to it.flow })
        controller.pause().stop().destroy()
        launch()
        assertEquals("E" to "None", selected(R.id.spParity) to selected(R.id.spFlow))
    }

    @Test
    fun regenerateMakesAndSavesANewCode() {
        launch()
        val old = code()
        val seen = (1..5).map { click(R.id.btnRegen); code() }
        assertTrue(seen.all { it.matches(Regex("[A-HJ-NP-Z][2-9]{4}")) })
        assertTrue(seen.any { it != old })
        assertEquals(seen.last(), Prefs.loadCloud(app).code)
    }

    @Test
    fun inviteIsCopiedAndOpened() {
        launch()
        // The invite is the server address without its /ws suffix, then the console page and the
        // session code after #/.
        val invite = server.removeSuffix("/ws") + "/console.html#/" + code()
        click(R.id.btnCopyInvite)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(invite, clip.getItemAt(0).text.toString())
        assertEquals("Invite link copied.", toast())
        click(R.id.btnOpenInvite)
        assertEquals(invite, nextBrowsed())
        // From here, starting an activity that nothing resolves fails, so the second open shows
        // the no-browser toast.
        shadowOf(app).checkActivities(true)
        click(R.id.btnOpenInvite)
        assertEquals("No browser found.", toast())
    }

    @Test
    fun brandOpensTheSiteHome() {
        launch()
        click(R.id.tvBrand)
        assertEquals("https://serial-hub.example", nextBrowsed())
    }

    @Test
    fun updateCheckOffersANewerBuildOnceInThreeDaysAndOpensIt() {
        launch(offerUpdate = true)
        await("update dialog") { dialog()?.isShowing == true }
        val d = dialog()!!
        assertEquals("Size: 5.0 MB\n\nFaster reconnect.", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://serial-hub.example/download/bridge-1.1.0.apk", nextBrowsed())
        // The offered build's version code is saved once the user accepts the update.
        assertEquals(2L, Prefs.updateNotifyCode(app))

        // The automatic check at the next start stays quiet about the same build.
        controller.pause().stop().destroy()
        launch(offerUpdate = true)
        Host.runUntil(40) { false }
        // The same dialog object means the automatic check showed no new dialog.
        assertTrue(dialog() === d)

        // A tap on the version asks again.
        click(R.id.tvVersion)
        await("manual dialog") { dialog() !== d && dialog()?.isShowing == true }
    }

    @Test
    fun manualCheckSaysLatestOrFailed() {
        // Installed version code 2 matches the relay's build, so no dialog appears and a manual
        // check reports the latest version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        launch()
        Host.runUntil(40) { false }
        assertNull(dialog())
        click(R.id.tvVersion)
        await("latest toast") { toast() == "You have the latest version." }
        // With the relay down, fetch throws and the manual check reports failure.
        relay.shutdown()
        click(R.id.tvVersion)
        await("failed toast") { toast() == "Update check failed." }
    }
}
