/*
 * Supplies a lifecycle and saved-state owner for an activity that has none of its own.
 * tryGetOrCreate hands back the cached Holder for an activity, or creates and caches one only if
 * the activity is still alive and does not already own a SavedStateRegistry. A null activity gets
 * a fresh, uncached Holder. Cached entries stay until remove is called for that activity.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.annotation.SuppressLint
import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

@SuppressLint("RestrictedApi")
internal class Holder private constructor() : SavedStateRegistryOwner {
    val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    companion object {
        fun tryGetOrCreate(forActivity: Activity?): Holder? {
            if (forActivity == null) {
                // Each call with a null activity gets a distinct Holder that nothing else can look
                // up later.
                return Holder()
            }

            val alreadyExistingHolder: Holder? = activityViewTreeOwnerMap[forActivity]
            if (alreadyExistingHolder != null) {
                // Reuse already existing instance for same activity
                return alreadyExistingHolder
            }

            // Don't create a new ViewTreeOwner if any is true:
            // - Activity is finishing
            // - Activity is destroyed
            // - Activity already owns SavedStateRegistry (unlikely)
            if (
                forActivity.isFinishing
                ||
                forActivity.isDestroyed
                ||
                forActivity is SavedStateRegistryOwner
            ) {
                // A null result means the caller gets no owner for this activity.
                return null
            }

            val newViewTree = Holder()
            activityViewTreeOwnerMap[forActivity] = newViewTree
            return newViewTree
        }

        fun remove(forActivity: Activity) {
            activityViewTreeOwnerMap.remove(forActivity)
        }

        /**
         * Keyed by the activity instance.
         */
        private val activityViewTreeOwnerMap = mutableMapOf<Activity, Holder>()
    }
}
