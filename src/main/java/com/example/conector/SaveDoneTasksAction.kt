/*
 * Marks every task of today with verificacion "entreno" as done, and returns any thrown exception
 * as a failed Result.
 */
package com.example.conector

import android.content.Context

class SaveDoneTasksAction(private val context: Context) {

    operator fun invoke(): Result<Unit> {
        return runCatching {
            val hoy = tareasDeHoy(context)
            hoy.filter { it.verificacion == "entreno" }.forEach { markTaskDone(context, it) }
        }
    }
}
