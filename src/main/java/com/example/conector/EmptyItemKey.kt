/*
 * Key function that returns null for every item it receives.
 */
package com.example.conector

private class EmptyItemKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
