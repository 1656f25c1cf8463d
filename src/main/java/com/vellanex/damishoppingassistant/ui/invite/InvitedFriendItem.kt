/*
 * Draws one row of the invited-friend list: the nickname, the bind date, an optional
 * last-contribution date, and either the contributed amount or a no-contribution note, with a
 * divider beneath. The whole row, divider included, is a single click target that calls
 * onOpenContribution. Dates use SimpleDateFormat with the default locale and time zone, showing
 * only the day.
 */
package com.vellanex.damishoppingassistant.ui.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellanex.damishoppingassistant.ui.theme.appOrange
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
internal fun InvitedFriendItem(friend: InvitedFriend, onOpenContribution: () -> Unit) {
    // Built on each composition and shared by the bind-time and last-contribution lines.
    val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // clickable is applied after the background, so the whole white area, divider included,
    // responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onOpenContribution),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the spare width, and one line with an ellipsis
            // stops a long nickname from pushing the amount off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = friend.nickname,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF333333),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "绑定时间 ${dateFmt.format(friend.bindTime)}",
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 12.sp,
                    color = Color(0xFF999999),
                )
                // The last-contribution line appears only when lastContributionAt is set; null
                // leaves it out with no gap.
                friend.lastContributionAt?.let {
                    Text(
                        text = "最近贡献 ${dateFmt.format(it)}",
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = 12.sp,
                        color = Color(0xFF999999),
                    )
                }
            }
            // hasContribution, not the amount, chooses the branch. When it is false, the amount is
            // never shown; when it is true, 8.0 reads "贡献 ¥8.00".
            if (friend.hasContribution) {
                Text(
                    text = "贡献 ¥%.2f".format(friend.contributedAmountYuan),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = appOrange,
                )
            } else {
                Text(text = "暂无贡献", fontSize = 13.sp, color = Color(0xFF999999))
            }
        }
        // The divider is inset 16dp on both sides to line up with the row content.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFEEEEEE))
    }
}
