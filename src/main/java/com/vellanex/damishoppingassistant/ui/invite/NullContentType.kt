package com.vellanex.damishoppingassistant.ui.invite

@Suppress("FunctionName")
internal object NullContentType : (Any?) -> Any? {
    /**
     * Gives null for every item, whatever is passed in.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
