/*
 * A function object that returns null as the content type for every item.
 */
package com.example.conector

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
