/*
 * Gives the host a plain activity whose only content is a FrameLayout, so banners and native
 * layouts can be added to and removed from [container] while the app runs.
 */
package com.moloco.sdk.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity

/**
 * The app's activity in the example host: an empty screen whose container holds the ad views
 * (banners, native ads) that the host places.
 */
class HostActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, which Robolectric's setup runs before the session hands the activity
     * out.
     */
    lateinit var container: FrameLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        setContentView(container)
    }
}
