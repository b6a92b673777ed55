package com.example.conector

import android.content.Context

// Marks today's pending meal tasks as done once their meal has been logged.
internal fun markFoodTasksDone(context: Context): List<Task> {
    val tasks = tareasDeHoy(context)
    for (task in tasks) {
        if (!esComida(task.tipo) || Prefs.isDone(context, task)) continue
        // Meal tasks with no mapped meal fall back to SNACK, the same fallback the click handler
        // uses.
        val comida = comidaDeTarea(task.tipo) ?: Comida.SNACK
        if (Nutricion.registrada(context, comida)) markTaskDone(context, task)
    }
    return tasks
}
