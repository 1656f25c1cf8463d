/*
 * Builds InviteeContributionViewModel with the invitee id passed into its constructor.
 */
package com.vellanex.damishoppingassistant.ui.invite

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InviteeContributionViewModelFactory(
    private val application: Application,
    private val inviteeUserId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This accepts InviteeContributionViewModel or any supertype of it; any other class
        // throws.
        if (modelClass.isAssignableFrom(InviteeContributionViewModel::class.java)) {
            return InviteeContributionViewModel(application, inviteeUserId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
