package com.example.conector

import android.app.admin.DeviceAdminReceiver

/**
 * Receptor del "administrador de dispositivo".
 */
class AdminReceiver : DeviceAdminReceiver()
