/*
 * Base class for app tests. Before each test, Host.launch gives a fresh app process, and the
 * helpers start the main activity, reach its Dart executor, read Flutter's shared preferences and
 * list what was sent to Dart.
 */
package com.torneza

import android.content.Context
import host.Host
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Each test is a new process of the app on a Robolectric device. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
abstract class AppTest {
    lateinit var app: App

    @Before
    fun launch() {
        app = Host.launch()
    }

    fun startMainActivity(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    val ActivityController<MainActivity>.dart: DartExecutor get() = get().flutterEngine.dartExecutor

    fun flutterPrefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Returns the argument of each recorded send on that channel and method, in the order they
     * were sent.
     */
    fun sentToDart(channel: String, method: String) =
        DartExecutor.SENT.filter { it[0] == channel && it[1] == method }.map { it[2] }
}
