/*
 * Maps a list index to the content type of the task at that index.
 */
package com.example.conector

class ItemContentTypeAt(
    private val contentType: (Task) -> Any?,
    private val items: List<Task>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
