/*
 * Renders the invitation-record heading and a row of three sort chips. The current sort comes from
 * the caller, and each chip only reports its option through onSetSort. The highlight therefore
 * changes only after the caller passes the new sort back.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.network.InviteService
import com.vellanex.damishoppingassistant.ui.theme.appOrange

@Composable
internal fun InvitationListHeader(
    sort: InviteService.ListSort,
    onSetSort: (InviteService.ListSort) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(
            text = "邀请记录",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair maps a ListSort value to its label, in on-screen order; a value not listed
            // here cannot be picked from this header. The chip whose option equals sort is
            // highlighted, and tapping it again reports the same option rather than clearing the
            // sort.
            listOf(
                InviteService.ListSort.BIND_TIME_DESC to "绑定时间",
                InviteService.ListSort.CONTRIBUTED_DESC to "贡献金额",
                InviteService.ListSort.LAST_CONTRIBUTION_DESC to "最近贡献",
            ).forEach { (option, label) ->
                FilterChip(
                    selected = sort == option,
                    onClick = { onSetSort(option) },
                    label = { Text(label, fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = appOrange,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
    }
}
