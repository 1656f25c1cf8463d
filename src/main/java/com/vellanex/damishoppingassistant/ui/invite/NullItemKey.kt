package com.vellanex.damishoppingassistant.ui.invite

@Suppress("FunctionName")
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Gives null for every item, whatever is passed in.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
