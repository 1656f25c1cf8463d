/*
 * Maps any item, including null, to null, so every item shares one content type.
 */
package com.vellanex.damishoppingassistant.ui.commission

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
