package com.example.conector

// Tipo de contenido de cada elemento (no se usa tipo para este grupo de elementos).
class FoodItemContentTypeFunction(
    private val items: List<Registro>,
) : (Int) -> Any? {
    /**
     * Every index yields null, so all items share one content type; the read still throws for an
     * index outside items.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
