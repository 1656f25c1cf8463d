/*
 * Turns a per-item key function into a lookup by index over a list. Keys must be non-null.
 */
package com.vellanex.damishoppingassistant.ui.invite

@Suppress("FunctionName")
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
