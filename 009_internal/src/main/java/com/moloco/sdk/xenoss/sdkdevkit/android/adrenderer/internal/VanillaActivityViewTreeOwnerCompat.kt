/*
 * Gives views in plain activities a view-tree lifecycle owner and saved-state registry owner,
 * which Jetpack Compose looks up on the root view. ActivityLifecycleCallbacks forwards each
 * activity callback to the Holder obtained for that activity, restoring saved state before
 * ON_CREATE and removing the Holder after ON_DESTROY. Views opt in through
 * applyVanillaActivityAndJetpackComposeCompatibility, which installs the owners at once when
 * attached and registers an attach-state listener.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** Forwards the activity lifecycle to the [Holder] of each activity. */
internal val ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    val holder = Holder.tryGetOrCreate(activity) ?: return
    // AndroidX saved-state restore must run while the lifecycle is still INITIALIZED, so it has to
    // come before ON_CREATE is dispatched.
    holder.savedStateRegistryController.performRestore(savedInstanceState)
    holder.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
  }

  override fun onActivityStarted(activity: Activity) {
    Holder.tryGetOrCreate(activity)?.lifecycleRegistry?.handleLifecycleEvent(
      Lifecycle.Event.ON_START
    )
  }

  override fun onActivityResumed(activity: Activity) {
    Holder.tryGetOrCreate(activity)?.lifecycleRegistry?.handleLifecycleEvent(
      Lifecycle.Event.ON_RESUME
    )
  }

  override fun onActivityPaused(activity: Activity) {
    Holder.tryGetOrCreate(activity)?.lifecycleRegistry?.handleLifecycleEvent(
      Lifecycle.Event.ON_PAUSE
    )
  }

  override fun onActivityStopped(activity: Activity) {
    Holder.tryGetOrCreate(activity)?.lifecycleRegistry?.handleLifecycleEvent(
      Lifecycle.Event.ON_STOP
    )
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    Holder.tryGetOrCreate(activity)?.savedStateRegistryController?.performSave(outState)
  }

  override fun onActivityDestroyed(activity: Activity) {
    Holder.tryGetOrCreate(activity)?.lifecycleRegistry?.handleLifecycleEvent(
      Lifecycle.Event.ON_DESTROY
    )
    // Removed only after ON_DESTROY reaches the registry, so observers still see the destroy
    // event.
    Holder.remove(activity)
  }
}

/**
 * Attempts to fill in ViewTreeLifecycleOwner and ViewTreeSavedStateRegistryOwner on the view's
 * root.
 */
internal fun View.trySetViewTreeLifecycleOwnerAndSavedStateRegistryController() {
  val rv = rootView ?: return

  // In rare cases the context could be null? Protect against it.
  val activity =
    rv.context?.asActivity()
      ?: // Fall back to the content view's context
      rv.findViewById<View>(android.R.id.content)?.context?.asActivity()
  // Gets a nullable activity; if no Holder comes back, the view is left unchanged.
  val holder = Holder.tryGetOrCreate(activity) ?: return
  // Owners are set only when missing, so one already supplied higher in the tree is kept.
  if (rv.findViewTreeLifecycleOwner() == null) {
    rv.setViewTreeLifecycleOwner(holder)
  }
  if (rv.findViewTreeSavedStateRegistryOwner() == null) {
    rv.setViewTreeSavedStateRegistryOwner(holder)
  }
}

fun View.applyVanillaActivityAndJetpackComposeCompatibility() {
  // A detached view's rootView is only the top of its own subtree, not the window root.
  if (isAttachedToWindow) {
    trySetViewTreeLifecycleOwnerAndSavedStateRegistryController()
  }
  // Remove first so the listener is never registered twice.
  removeOnAttachStateChangeListener(ViewOnAttachStateChangeListener)
  addOnAttachStateChangeListener(ViewOnAttachStateChangeListener)
}

/** Recursively unwrap Context to Activity. */
private fun Context.asActivity(): Activity? {
  var context: Context = this
  // A theme wrapper around an activity unwraps in one step, while an Application context ends on a
  // non-wrapper base and yields null.
  while (context is ContextWrapper) {
    if (context is Activity) return context
    context = context.baseContext ?: return null
  }
  return null
}
