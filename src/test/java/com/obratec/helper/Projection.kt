package com.obratec.helper

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import java.lang.reflect.Proxy

/**
 * The result Intent of a granted screen-capture request, as the system's consent screen returns it:
 * it carries an IMediaProjection binder (Robolectric has no MediaProjection shadow and its consent
 * screen returns nothing). The binder answers every call with a default (valid, may project).
 */
fun projectionGrant(): Intent {
    val binder = Binder()
    val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
        when (m.returnType) {
            java.lang.Boolean.TYPE -> true
            Integer.TYPE -> 0
            IBinder::class.java -> binder
            String::class.java -> "projection"
            else -> null
        }
    } as IMediaProjection
    binder.attachInterface(impl, "android.media.projection.IMediaProjection")
    return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
}
