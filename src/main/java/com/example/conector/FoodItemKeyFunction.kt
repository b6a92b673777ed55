package com.example.conector

// Clave de cada elemento: aplica la función de clave al índice y a su registro.
class FoodItemKeyFunction(
    private val key: (Int, Registro) -> Any,
    private val items: List<Registro>,
) : (Int) -> Any {
    /**
     * items.get throws for an index outside the list; the key function receives both the index and
     * the record.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
