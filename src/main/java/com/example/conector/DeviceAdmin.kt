/*
 * Checks and drops device-admin status for AdminReceiver through DevicePolicyManager, building the
 * component fresh from each Context.
 */
package com.example.conector

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object DeviceAdmin {
    fun componente(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)
    private fun dpm(ctx: Context) =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun activo(ctx: Context): Boolean = dpm(ctx).isAdminActive(componente(ctx))

    fun desactivar(ctx: Context) {
        // Any exception from removal is swallowed, so failure goes unreported.
        runCatching { dpm(ctx).removeActiveAdmin(componente(ctx)) }
    }
}
