/*
 * Timer task that cancels its own timer on first run, then binds location service.
 */
package jp.co.telvezo.smartfield.activity

import java.util.Timer
import java.util.TimerTask

internal class MainActivity2BindLocationTask(private val timer: Timer, private val activity: MainActivity2) : TimerTask() {

    override fun run() {
        timer.cancel()
        activity.mApp.bindLocationService()
    }
}
