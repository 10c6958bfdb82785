package host

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import apiserver.ApiServer
import app.download.DownloadDbHelper
import app.push.ApiClient
import app.push.PreferencesManager
import com.pushpole.sdk.PushPole
import com.torneza.App
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Android host's part that Robolectric leaves undone: a device's id, the start of WorkManager,
 * its constraints and delays met in time, and the app's threads run to their end. Callers run
 * under @LazyApplication(LazyLoad.ON), so that launch() comes before the app is created.
 */
object Host {
    private val running = AtomicInteger()
    private val pool = Executors.newCachedThreadPool()

    // WorkManager's workers run off the main thread, as on a device, and are counted.
    private val workers = Executor { task ->
        running.incrementAndGet()
        pool.execute {
            try {
                task.run()
            } finally {
                running.decrementAndGet()
            }
        }
    }

    lateinit var app: App
    var server: ApiServer? = null

    /**
     * A new process: the app's singletons are gone, the device has its id, the app is created and
     * WorkManager starts. The API addresses point at this machine, where no server runs yet.
     */
    fun launch(): App {
        for ((type, field) in listOf(PreferencesManager::class.java to "instance", DownloadDbHelper::class.java to "instance")) {
            val singleton = type.getDeclaredField(field).apply { isAccessible = true }
            (singleton.get(null) as? AutoCloseable)?.close()
            singleton.set(null, null)
        }
        if (WorkManagerTestInitHelper.getTestDriver() != null) WorkManagerTestInitHelper.closeWorkDatabase()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        DartExecutor.SENT.clear()
        PushPole.HANDED.clear()
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "robolectric-device")
        app = RuntimeEnvironment.getApplication() as App
        val configuration = Configuration.Builder().setExecutor(workers).setTaskExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, configuration,
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        server?.http?.stop(0)
        server = null
        pointApiAt("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        return app
    }

    /** Runs the server stand-in on a data folder and points the API addresses at it. */
    fun serve(dataDir: File = File("stubs/data")): ApiServer {
        val started = ApiServer(dataDir).start()
        server = started
        pointApiAt(started.base)
        return started
    }

    private fun pointApiAt(base: String) {
        ApiClient.tokenUrl = "$base/api/device/token"
        ApiClient.downloadLinkUrl = "$base/api/content/getDownloadLink?contentId="
    }

    /** Lets the main thread, the app's own threads and running workers go on until all are still. */
    fun idle() {
        do {
            Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("Thread-\\d+")) }.forEach { it.join(60_000) }
            while (running.get() > 0) Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        } while (running.get() > 0)
    }

    /**
     * Meets the constraints and delays of each piece of enqueued work, as a device would in time,
     * and runs all until it settles. Each piece runs once at most: work that asks to retry waits
     * for the next call.
     */
    fun settle() {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val before = workManager.getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get().associateBy { it.id }
        val released = HashSet<UUID>()
        while (true) {
            idle()
            val waiting = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().filter {
                val seen = before[it.id]
                val notRun = if (seen == null) it.runAttemptCount == 0
                    else seen.state != WorkInfo.State.RUNNING && seen.runAttemptCount == it.runAttemptCount
                notRun && released.add(it.id)
            }
            if (waiting.isEmpty()) return
            for (work in waiting) {
                driver.setAllConstraintsMet(work.id)
                driver.setInitialDelayMet(work.id)
            }
        }
    }

    /** Installs an activity that views files of a MIME type, as a viewer app on a device does. */
    fun installViewer(mimeType: String) {
        val viewer = ComponentName("viewer.app", "viewer.app.ViewerActivity")
        val packageManager = shadowOf(app.packageManager)
        packageManager.addActivityIfNotPresent(viewer)
        packageManager.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addDataType(mimeType) })
    }
}
