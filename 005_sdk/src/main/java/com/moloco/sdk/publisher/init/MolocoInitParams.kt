package com.moloco.sdk.publisher.init

import android.content.Context
import com.moloco.sdk.publisher.MediationInfo

/**
 * What [com.moloco.sdk.publisher.Moloco.initialize] needs: a context (an Activity, whose ads the SDK
 * creates), the app key the publisher was given, and who mediates.
 */
public class MolocoInitParams(
    public val context: Context,
    public val appKey: String?,
    public val mediationInfo: MediationInfo? = null,
)
