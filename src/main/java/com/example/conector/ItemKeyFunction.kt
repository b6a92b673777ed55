/*
 * Maps a list index to the key of its event; out-of-range indexes throw.
 */
package com.example.conector

private class ItemKeyFunction(
    private val items: List<Evento>,
    private val key: (Evento) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
