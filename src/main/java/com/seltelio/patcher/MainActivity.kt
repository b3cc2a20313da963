/*
 * Runs maintenance jobs for a chosen game install through an IFileService that a chosen Access
 * binds. Checking a radio button replaces the access. Each change that access reports, and each
 * permission answer, reruns refresh, which rebuilds the status line and asks for a bind once the
 * access is usable and granted. The listener then stores the service, or drops it on disconnect or
 * failure. Each button hands a job to work, which runs it on the IO dispatcher with the stored
 * service, shows its text or a mapped error, and then reloads the version line.
 */
package com.seltelio.patcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** The app's one screen: the access, the game, and a button for each job. */
class MainActivity : Activity() {
    /**
     * MainScope runs on the main dispatcher, so code after each withContext may touch views;
     * onDestroy cancels it.
     */
    private val scope = MainScope()
    private lateinit var status: TextView
    private lateinit var versions: TextView
    private lateinit var output: TextView
    private lateinit var progress: ProgressBar
    private lateinit var game: Spinner
    /**
     * Replaced whole by choose; leave unbinds and stops it but keeps the reference.
     */
    private var access: Access? = null
    /**
     * Null until the listener's onConnected arrives; work refuses to run without it.
     */
    private var service: IFileService? = null
    /**
     * True once bind has been requested, so refresh does not bind again while a connection is
     * pending or live; disconnect, failure, a stopped server and choose reset it.
     */
    private var bound = false

    /**
     * Spinner positions line up with GameInstall.entries because the adapter is built from that
     * same list in the same order.
     */
    private val selected: GameInstall get() = GameInstall.entries[game.selectedItemPosition]

    private val listener = object : Access.ServiceListener {
        // The access may call back on any thread, so every change to service and bound is moved
        // onto the UI thread.
        override fun onConnected(binder: IBinder) = runOnUiThread {
            service = IFileService.Stub.asInterface(binder)
            refresh()
        }

        // Clearing bound lets the next refresh bind again if the access is still usable and
        // granted.
        override fun onDisconnected() = runOnUiThread {
            service = null
            bound = false
            show(getString(R.string.disconnected))
            refresh()
        }

        // No refresh here, so a new bind waits for the next change the access reports.
        override fun onFailed(reason: String) = runOnUiThread {
            service = null
            bound = false
            show(reason)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = view(R.id.status)
        versions = view(R.id.versions)
        output = view(R.id.output)
        progress = view(R.id.progress)
        game = view(R.id.game)
        // onProgress writes whole percentages, so the bar spans 0 to 100.
        progress.max = 100

        // Any checked id other than R.id.shizuku selects PorterAccess.
        view<RadioGroup>(R.id.access).setOnCheckedChangeListener { _, id ->
            choose(if (id == R.id.shizuku) ShizukuAccess(this) else PorterAccess(this))
        }
        game.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, GameInstall.entries.map { it.key })
        game.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A different game has a different receipt and channel, so both versions are read
            // again.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = showVersions()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        view<View>(R.id.permission).setOnClickListener {
            // The answer may come off the main thread; refresh afterwards binds if permission was
            // granted.
            access?.requestPermission { granted ->
                runOnUiThread {
                    show(getString(R.string.permission_result, getString(if (granted) R.string.granted else R.string.denied)))
                    refresh()
                }
            }
        }
        view<View>(R.id.manager).setOnClickListener { openManager() }
        view<View>(R.id.install).setOnClickListener { work(::install) }
        view<View>(R.id.restore).setOnClickListener { work(::restore) }
        view<View>(R.id.update).setOnClickListener { work(::updateApp) }
        view<View>(R.id.logs).setOnClickListener { work(::combatLogs) }
        view<View>(R.id.probe).setOnClickListener { work { it.probe(selected.packageName) } }
        // Shows the first entry's versions before any access is chosen.
        showVersions()
    }

    override fun onDestroy() {
        // The access is unbound before the scope is cancelled, so no callback is left pointing at
        // a finished screen.
        leave()
        scope.cancel()
        super.onDestroy()
    }

    /** The access chosen before is unbound and stopped. */
    private fun choose(next: Access) {
        leave()
        // Resetting both lets refresh bind the new access as soon as it is usable and granted.
        service = null
        bound = false
        access = next
        // Later state changes of the access arrive here and are moved to the UI thread.
        next.onChanged = { runOnUiThread(::refresh) }
        next.start()
        // Shows the new access's state at once instead of waiting for its first change.
        refresh()
    }

    private fun leave() {
        access?.let {
            it.unbind()
            it.stop()
        }
    }

    /** The release that the install's receipt says is installed, if any. */
    private fun installedVersion(install: GameInstall): String? =
        Installer.readReceipt(filesDir, install)?.takeIf { it.state == Installer.STATE_INSTALLED }?.releaseVersion

    private fun refresh() {
        // With no access chosen, the status line stays as it is.
        val access = access ?: return
        // The service of a server that died is dropped, and bound again once one runs.
        if (!access.running) {
            service = null
            bound = false
        }
        // Parts run: server state, an optional version problem, permission, then the helper uid if
        // bound, joined with commas.
        val parts = mutableListOf(getString(if (access.running) R.string.running else R.string.not_running))
        when (access.problem) {
            Access.Problem.MANAGER_TOO_OLD -> parts += getString(R.string.manager_too_old)
            Access.Problem.APP_TOO_OLD -> parts += getString(R.string.app_too_old)
            null -> {}
        }
        parts += getString(
            when {
                access.granted -> R.string.granted
                access.permanentlyDenied -> R.string.denied_for_good
                else -> R.string.denied
            },
        )
        // The uid is shown only when a service is bound.
        if (service != null) parts += getString(R.string.helper_uid, access.uid)
        status.text = getString(R.string.status, access.name, parts.joinToString(", "))
        // Binding waits for both usable and granted; bound guards against a second bind before
        // onConnected or onFailed arrives.
        if (access.usable && access.granted && !bound) {
            bound = true
            access.bind(listener)
        }
    }

    private fun openManager() {
        // Without an access there is no manager to open, so a status message is shown instead.
        val access = access ?: return show(getString(R.string.status_none))
        // When the access has no launch intent, its setup URL is opened as a view intent.
        startActivity(access.launchIntent() ?: Intent(Intent.ACTION_VIEW, Uri.parse(access.setupUrl)))
    }

    private fun showVersions() {
        val install = selected
        val installed = installedVersion(install) ?: getString(R.string.none)
        // The installed version shows at once; the newest stays unknown until the background
        // lookup returns.
        versions.text = getString(R.string.versions, installed, getString(R.string.unknown))
        scope.launch {
            val newest = try {
                // The channel lookup does network and file work, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) { PackSource(filesDir, cacheDir).latestVersion(install.client) }
            } catch (e: Exception) {
                // Any failure of the lookup leaves the newest version as unknown rather than
                // reaching work's error text.
                getString(R.string.unknown)
            }
            versions.text = getString(R.string.versions, installed, newest)
        }
    }

    /**
     * Runs inside work on the IO dispatcher; the installed release from the receipt goes to
     * downloadLatest, and download progress drives the bar.
     */
    private fun install(service: IFileService): String {
        val install = selected
        val installer = Installer(service, install, filesDir, cacheDir)
        val pack = PackSource(filesDir, cacheDir).downloadLatest(install.client, installedVersion(install), ::onProgress)
        return installer.install(pack).text(this)
    }

    /** Without an installed receipt, the published packs are undone newest first. */
    private fun restore(service: IFileService): String {
        val install = selected
        val installer = Installer(service, install, filesDir, cacheDir)
        val restored = installer.restore()
        // Only the not-installed result falls through to the pack search; any other outcome of
        // restore is final.
        if (restored.id != R.string.msg_not_installed) return restored.text(this)
        val undone = PackSource(filesDir, cacheDir).publishedNewestFirst(install.client)
            .firstNotNullOfOrNull { installer.restoreFromPack(it) }
        return (undone ?: restored).text(this)
    }

    private fun updateApp(service: IFileService): String {
        // No newer release means no download and no install call.
        val release = AppUpdate.check(this) ?: return getString(R.string.no_update)
        val apk = AppUpdate.download(this, release, ::onProgress)
        // use closes the read-only descriptor once the service has answered; the service's answer
        // is the text shown.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY).use { service.installOwnUpdate(it) }
    }

    private fun combatLogs(service: IFileService): String {
        val install = selected
        // The service answers with a JSON array of objects carrying path, size and modified.
        val array = JSONArray(service.listCombatLogs(install.packageName))
        val logs = (0 until array.length()).map { i ->
            val log = array.getJSONObject(i)
            CombatLog(install, log.getString("path"), log.getLong("size"), log.getLong("modified"))
        }
        if (logs.isEmpty()) return getString(R.string.no_logs)
        return logs.joinToString("\n") {
            // Blank parts are dropped: a log in the game folder's root shows just its name, one in
            // logs/raid shows as raid / b.jsonl, then its size.
            getString(R.string.combat_log, listOf(it.content, it.fileName).filter(String::isNotEmpty).joinToString(" / "), it.size)
        }
    }

    /** Runs a job off the main thread and shows its result or failure as text. */
    private fun work(job: (IFileService) -> String) {
        // Without a bound service nothing runs and the progress bar keeps its value.
        val service = service ?: return show(getString(R.string.not_bound))
        // The bar starts from zero for each job.
        progress.progress = 0
        scope.launch {
            show(
                try {
                    // Handlers go from the most specific exception to Exception, so the typed
                    // messages win over the generic failure text.
                    withContext(Dispatchers.IO) { job(service) }
                } catch (e: InstallException) {
                    e.msg.text(this@MainActivity)
                } catch (e: DowngradeException) {
                    getString(R.string.downgrade, e.releaseVersion, e.installedVersion)
                } catch (e: AppTooOldException) {
                    getString(R.string.app_too_old_needs, e.minimumVersion)
                } catch (e: Exception) {
                    getString(R.string.failed, e.message ?: e.javaClass.simpleName)
                },
            )
            // A job may have changed the receipt or the app, so the version line is read again
            // after every job.
            showVersions()
        }
    }

    private fun onProgress(done: Long, total: Long) = runOnUiThread {
        // Bytes become whole percent by integer division: 512 of 2048 gives 25; a total of 0 or
        // below shows 0 instead of dividing by zero.
        progress.progress = if (total > 0) (done * 100 / total).toInt() else 0
    }

    /**
     * The !! throws at once if the layout lacks the id, rather than leaving a null view behind.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun show(text: String) {
        output.text = text
    }
}
