/*
 * Builds the app's navigation graph: a NavHost registers one composable per route, and each screen
 * gets the same navController so it can navigate or pop. The versionCheckManager goes only to the
 * main screen. The invitee route reads a string path argument and URL-decodes it before handing it
 * to its screen.
 */
package com.vellanex.damishoppingassistant.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.vellanex.damishoppingassistant.ui.invite.InviteEarnScreen
import com.vellanex.damishoppingassistant.ui.invite.InviteeContributionScreen
import com.vellanex.damishoppingassistant.ui.linkconversion.LinkConversionScreen
import com.vellanex.damishoppingassistant.ui.login.LoginPage
import com.vellanex.damishoppingassistant.ui.main.MainScreen
import com.vellanex.damishoppingassistant.ui.withdrawal.WithdrawalGuideScreen
import com.vellanex.damishoppingassistant.update.VersionCheckManager

/**
 * 应用导航：默认起始页为 login。
 * 路由 login、main、link_conversion、withdrawal_guide、invite_earn、invitee_contribution/{inviteeUserId} 一并定义。
 */
@Composable
fun AppNavigation(
    navController: NavHostController,
    startDestination: String = "login",
    isLoggedIn: Boolean = false,
    versionCheckManager: VersionCheckManager? = null
) {
    // startDestination must match one of the route strings registered below.
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            LoginPage(navController = navController)
        }
        composable("main") {
            MainScreen(
                navController = navController,
                versionCheckManager = versionCheckManager
            )
        }
        composable("link_conversion") {
            LinkConversionScreen()
        }
        composable("withdrawal_guide") {
            // Back just pops this entry off the shared stack and sends no result to the previous
            // screen.
            WithdrawalGuideScreen(onBack = { navController.popBackStack() })
        }
        composable("invite_earn") {
            InviteEarnScreen(navController = navController)
        }
        composable(
            route = "invitee_contribution/{inviteeUserId}",
            arguments = listOf(navArgument("inviteeUserId") { type = NavType.StringType })
        ) { backStackEntry ->
            val encoded = backStackEntry.arguments?.getString("inviteeUserId").orEmpty()
            // Reverses percent-encoding from the path segment, e.g. "a%2Fb" becomes "a/b".
            val inviteeUserId = Uri.decode(encoded)
            InviteeContributionScreen(navController = navController, inviteeUserId = inviteeUserId)
        }
    }
}
