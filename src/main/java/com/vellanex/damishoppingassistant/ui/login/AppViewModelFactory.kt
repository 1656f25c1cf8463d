/*
 * Builds view models by reflection, passing the one Application it holds to each of them.
 */
package com.vellanex.damishoppingassistant.ui.login

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** 创建应用内以 Application 为参数的 ViewModel（AndroidViewModel） */
class AppViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    /**
     * The class needs a public constructor that takes only an Application; otherwise
     * getConstructor throws NoSuchMethodException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Application::class.java).newInstance(application)
}
