/*
 * Maps a list index to its event's content type; out-of-range indexes throw.
 */
package com.example.conector

private class ItemContentTypeFunction(
    private val items: List<Evento>,
    private val contentType: (Evento) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
