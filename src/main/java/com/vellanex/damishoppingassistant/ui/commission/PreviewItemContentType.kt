/*
 * Turns an item-based content-type function into an index-based one; an index outside items
 * throws.
 */
package com.vellanex.damishoppingassistant.ui.commission

private class PreviewItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
