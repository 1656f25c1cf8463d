/*
 * Turns an item-based key function into an index-based one by reading items[index] first.
 */
package com.vellanex.damishoppingassistant.ui.commission

private class PreviewItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
