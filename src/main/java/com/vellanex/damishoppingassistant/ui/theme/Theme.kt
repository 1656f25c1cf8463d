/*
 * Builds the app's Material 3 light color scheme around a public orange primary, and wraps content
 * in a MaterialTheme that uses it.
 */
package com.vellanex.damishoppingassistant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val appOrange = Color(0xFFFF8A00)

/**
 * Colors not passed here keep lightColorScheme's baseline defaults.
 */
private val LightColors = lightColorScheme(
    primary = appOrange,
    onPrimary = Color.White,
    secondary = Color(0xFFFFB347),
    background = Color(0xFFF5F6F8),
)

@Composable
fun DamishoppingassistantTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
