/*
 * Hands a screen from an ad to a fullscreen activity through companion state. show stores the
 * pending Screen and starts the activity; onCreate takes that Screen once, builds its view and
 * reports it shown; onDestroy reports it closed. The companion also keeps a weak link to the
 * showing activity so that finishCurrent can close it from outside.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference

/**
 * The fullscreen activity that fullscreen ads show in. The ad hands its screen in with [show];
 * [Screen.onShown] and [Screen.onClosed] tell when the activity shows it and when it is gone.
 */
class AdActivity : ComponentActivity() {

    internal class Screen(
        val content: (AdActivity) -> View,
        val onShown: (AdActivity) -> Unit,
        val onClosed: () -> Unit,
    )

    private var screen: Screen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = pendingScreen ?: run {
            // Nothing to show (e.g. the process was recreated): the ad is gone.
            finish()
            return
        }
        // Cleared so that a later activity started without a new show call finds nothing and
        // finishes.
        pendingScreen = null
        this.screen = screen
        current = WeakReference(this)
        setContentView(screen.content(this))
        screen.onShown(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the link only when it still points here, so a newer activity that replaced it
        // stays reachable.
        if (current.get() === this) current = WeakReference(null)
        screen?.onClosed()
        screen = null
    }

    companion object {
        private var pendingScreen: Screen? = null
        private var current: WeakReference<AdActivity> = WeakReference(null)

        /**
         * Starts the activity with [screen].
         */
        internal fun show(context: Context, screen: Screen) {
            pendingScreen = screen
            val intent = Intent(context, AdActivity::class.java)
            // Starting an activity from a context that is not an Activity requires a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Closes the activity that shows now, if any.
         */
        internal fun finishCurrent() {
            current.get()?.finish()
        }
    }
}
