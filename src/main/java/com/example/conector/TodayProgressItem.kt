/*
 * Lazy-list item that counts the tasks Prefs marks as done and shows that count against the list
 * size in a ProgressCard.
 */
package com.example.conector

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TodayProgressItem(private val list: List<Task>, private val context: Context) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val done = list.count { Prefs.isDone(context, it) }
        ProgressCard(done, list.size)
    }
}
