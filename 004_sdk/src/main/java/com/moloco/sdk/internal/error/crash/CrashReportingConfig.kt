/*
 * Exposes the crash-reporting config from ConfigService as extension functions; each delivery-flag
 * helper resolves the full config again and reads one field.
 */
package com.moloco.sdk.internal.error.crash

import com.moloco.sdk.internal.configs.ConfigDefaults
import com.moloco.sdk.internal.configs.CrashReportingConfig
import com.moloco.sdk.internal.services.config.ConfigService

/**
 * Hands ConfigService the default config to use alongside the requested type.
 */
internal fun ConfigService.crashReportingConfig(): CrashReportingConfig =
    getConfig(CrashReportingConfig::class.java, ConfigDefaults.defaultCrashReportingConfig())

/**
 * Builds the config again on each call instead of caching it.
 */
internal fun ConfigService.isCrashWmDeliveryDisabled(): Boolean =
    crashReportingConfig().wmDeliveryDisabled

/** Whether delivery of the init crash scan is disabled by config. */
internal fun ConfigService.isCrashInitScanDeliveryDisabled(): Boolean =
    crashReportingConfig().initScanDeliveryDisabled
