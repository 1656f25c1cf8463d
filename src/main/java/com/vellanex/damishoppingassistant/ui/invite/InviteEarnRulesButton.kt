/*
 * Renders a text button in a row that opens the rules dialog by setting shared state to true.
 * Closing the dialog and resetting the flag happen elsewhere, since this button only sets true.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class InviteEarnRulesButton(
    private val showRulesDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        TextButton(onClick = { showRulesDialog.value = true }) { Text("规则") }
    }
}
