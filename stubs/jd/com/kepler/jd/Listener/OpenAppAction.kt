// Stand-in for the JD Kepler SDK (served by no registry): only what the app calls.
package com.kepler.jd.Listener

interface OpenAppAction {
    fun onStatus(status: Int)
}
