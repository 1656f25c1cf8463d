/*
 * Renders a section of user accounts read from the profile UI state: a header, an optional error
 * line, then either a spinner or the rows. Every field is read through uiState.value during
 * composition, so a new State value recomposes the section. Each row's tap goes straight to
 * viewModel.switchToUser with that row's userId. The row's switching flag comes from comparing it
 * with the state's switchingUserId.
 */
package com.vellanex.damishoppingassistant.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 当前所有用户（测试）列表
 */
internal class ProfileUserList(
    private val uiState: State<ProfileUiState>,
    private val viewModel: ProfileViewModel
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            Text(
                "当前所有用户（测试）",
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // The error line sits above the spinner or rows and is not exclusive with them, so it
            // can show alongside either; null hides it.
            val adminListError = uiState.value.adminListError
            if (adminListError != null) {
                Text(
                    text = adminListError,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }
            // While loading, the spinner replaces the whole list, so no rows or dividers are drawn
            // until the flag clears.
            if (uiState.value.adminListLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Color(0xFFF5A623),
                        strokeWidth = 2.dp
                    )
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Rows follow list order; a row is flagged as switching only when its userId
                    // equals switchingUserId, so a null or unmatched id flags none. An empty list
                    // gives an empty column.
                    uiState.value.adminUserList.forEachIndexed { index, row ->
                        AdminUserSwitchRow(
                            user = row,
                            isSwitching = uiState.value.switchingUserId == row.userId,
                            onSwitchUser = { viewModel.switchToUser(row.userId) }
                        )
                        // Dividers go only between rows: with three rows, lastIndex is 2, so
                        // dividers follow index 0 and 1 but not the last row.
                        if (index < uiState.value.adminUserList.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                color = Color(0xFFF0F0F0)
                            )
                        }
                    }
                }
            }
        }
    }
}
