/*
 * Maps a list index to the key of the task at that index.
 */
package com.example.conector

class ItemKeyAt(
    private val key: (Task) -> Any,
    private val items: List<Task>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
