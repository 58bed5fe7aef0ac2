/*
 * Chooses the app's Material 3 color scheme from theme settings and an optional cover color, then
 * animates color changes before passing the scheme to MaterialTheme. MickMusicTheme first settles
 * dark or light, then picks one of four scheme sources in priority order. It animates nine color
 * roles toward the picked values and wraps content in the result. buildCoverColorScheme turns one
 * seed color into a full scheme through the saturate, lighten and darken helpers, which work per
 * RGB channel and keep alpha.
 */
package com.milanix.musicplayer.ui.theme

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import com.milanix.musicplayer.domain.model.ThemeConfig

// ─── 默认暗色 Material 3 配色方案 ───
private val DefaultDarkColorScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF7C9EFF),
    onPrimary = Color(0xFF002B75),
    primaryContainer = Color(0xFF1B3F91),
    secondary = Color(0xFFBEC6DC),
    tertiary = Color(0xFFDBBDE0),
    background = Color(0xFF0F1318),
    surface = Color(0xFF161A21),
    surfaceVariant = Color(0xFF2A2F38),
)

// ─── 默认亮色 Material 3 配色方案 ───
private val DefaultLightColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF3666C8),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD8E2FF),
    secondary = Color(0xFF575E71),
    tertiary = Color(0xFF715574),
    background = Color(0xFFF9F9FF),
    surface = Color(0xFFF9F9FF),
    surfaceVariant = Color(0xFFE1E2EC),
)

/**
 * When a caller passes a different coverDominantColor, the target scheme is recomputed and the
 * animated roles below move to it over COLOR_ANIM_DURATION_MS instead of jumping.
 */
@Composable
fun MickMusicTheme(
    themeConfig: ThemeConfig = ThemeConfig(),
    coverDominantColor: Color? = null,
    content: @Composable () -> Unit,
) {
    // Only the exact strings "on" and "off" force a mode; any other value, including blank,
    // follows the system setting.
    val useDarkTheme = when (themeConfig.darkMode) {
        "on" -> true    // 开启深色模式
        "off" -> false  // 开启浅色模式
        else -> isSystemInDarkTheme()  // 跟随系统
    }

    // The context is needed only by the dynamic wallpaper schemes.
    val context = LocalContext.current

    // The branches are checked top to bottom, so cover color beats wallpaper color, which beats a
    // custom hex. With cover theming enabled but no dominant color yet, the next branch that
    // matches applies.
    val colorScheme = when {
        // 封面取色模式：从封面主色提取完整配色
        themeConfig.useCoverColorTheme && coverDominantColor != null -> {
            buildCoverColorScheme(coverDominantColor, useDarkTheme)
        }

        // Android 12+ 且开启动态取色：跟随系统壁纸色
        themeConfig.useDynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Build.VERSION_CODES.S is API 31, and the dynamic scheme functions need it, so the
            // SDK check must stay in the condition.
            if (useDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // 自定义主色：解析用户选择的颜色并生成配色方案
        themeConfig.primaryColorHex.isNotBlank() -> {
            val primary = try {
                // parseColor throws on text it cannot read, such as a missing '#'. The catch turns
                // that into the fixed fallback primary instead of a crash.
                Color(android.graphics.Color.parseColor(themeConfig.primaryColorHex))
            } catch (_: Exception) {
                // 解析失败时使用默认主色
                Color(0xFF6750A4)
            }
            if (useDarkTheme) {
                // Only primary and secondary are set, with secondary being primary at 70% alpha;
                // every other role keeps the library's dark defaults.
                darkColorScheme(primary = primary, secondary = primary.copy(alpha = 0.7f))
            } else {
                lightColorScheme(primary = primary, secondary = primary.copy(alpha = 0.7f))
            }
        }

        // 默认配色
        else -> if (useDarkTheme) DefaultDarkColorScheme else DefaultLightColorScheme
    }

    // ─── 颜色平滑过渡动画（切歌时主题色缓慢渐变） ───
    val animSpec = tween<Color>(COLOR_ANIM_DURATION_MS)
    // animateColorAsState holds state by call position, so these calls must run on every
    // composition in the same order. Roles not animated here, such as tertiary or onSurface,
    // switch at once.
    val primary by animateColorAsState(colorScheme.primary, animSpec, label = "primary")
    val onPrimary by animateColorAsState(colorScheme.onPrimary, animSpec, label = "onPrimary")
    val primaryContainer by animateColorAsState(colorScheme.primaryContainer, animSpec, label = "primaryContainer")
    val onPrimaryContainer by animateColorAsState(colorScheme.onPrimaryContainer, animSpec, label = "onPrimaryContainer")
    val secondary by animateColorAsState(colorScheme.secondary, animSpec, label = "secondary")
    val onSecondary by animateColorAsState(colorScheme.onSecondary, animSpec, label = "onSecondary")
    val background by animateColorAsState(colorScheme.background, animSpec, label = "background")
    val surface by animateColorAsState(colorScheme.surface, animSpec, label = "surface")
    val surfaceVariant by animateColorAsState(colorScheme.surfaceVariant, animSpec, label = "surfaceVariant")

    // copy keeps the unanimated roles of the picked scheme and swaps in the current frame's values
    // for the nine animated ones.
    val animatedColorScheme = colorScheme.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        background = background,
        surface = surface,
        surfaceVariant = surfaceVariant,
    )

    // Typography() is the library default, so only colors vary with the settings.
    MaterialTheme(
        colorScheme = animatedColorScheme,
        typography = Typography(),
        content = content,
    )
}

/** 封面取色配色方案 */
private fun buildCoverColorScheme(seedColor: Color, isDark: Boolean): ColorScheme {
    // 提高饱和度后用于生成调色板
    val saturated = seedColor.saturate(0.3f)

    // In dark mode the primary is pushed halfway toward white and the container darkened by half.
    // In light mode the primary is darkened slightly and the container lightened.
    return if (isDark) {
        darkColorScheme(
            primary = saturated.lighten(0.5f),
            onPrimary = if (saturated.lighten(0.5f).luminance() > 0.6f) Color.Black else Color.White,
            primaryContainer = saturated.darken(0.5f),
            onPrimaryContainer = saturated.lighten(0.65f),
            secondary = saturated.copy(alpha = 0.75f),
            onSecondary = if (saturated.luminance() > 0.6f) Color.Black else Color.White,
            tertiary = saturated.copy(alpha = 0.8f),
            background = Color(0xFF0C0F14),
            onBackground = Color.White,
            surface = Color(0xFF13161C),
            onSurface = Color.White,
            surfaceVariant = Color(0xFF1E222A),
            onSurfaceVariant = Color(0xFFCACDD0),
        )
    } else {
        lightColorScheme(
            primary = saturated.darken(0.15f),
            onPrimary = if (saturated.darken(0.15f).luminance() > 0.6f) Color.Black else Color.White,
            primaryContainer = saturated.lighten(0.55f),
            onPrimaryContainer = saturated.darken(0.45f),
            secondary = saturated.copy(alpha = 0.75f),
            onSecondary = if (saturated.luminance() > 0.6f) Color.Black else Color.White,
            tertiary = saturated.copy(alpha = 0.9f),
            background = Color(0xFFFAFAFA),
            onBackground = Color(0xFF1A1C1E),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF1A1C1E),
            surfaceVariant = Color(0xFFE8E9EC),
            onSurfaceVariant = Color(0xFF44474E),
        )
    }
}

/** 颜色变亮 */
private fun Color.lighten(factor: Float): Color {
    // Each channel moves the given fraction of its distance to 1. For example, red 0.4 with factor
    // 0.5 gives 0.4 + 0.6 × 0.5 = 0.7.
    return Color(
        red = (red + (1f - red) * factor).coerceIn(0f, 1f),
        green = (green + (1f - green) * factor).coerceIn(0f, 1f),
        blue = (blue + (1f - blue) * factor).coerceIn(0f, 1f),
        alpha = alpha,
    )
}

/** 颜色变暗 */
private fun Color.darken(factor: Float): Color {
    // Each channel is scaled by (1 − factor). For example, 0.8 with factor 0.5 becomes 0.4, and
    // factor 1 gives black.
    return Color(
        red = (red * (1f - factor)).coerceIn(0f, 1f),
        green = (green * (1f - factor)).coerceIn(0f, 1f),
        blue = (blue * (1f - factor)).coerceIn(0f, 1f),
        alpha = alpha,
    )
}

/** 饱和度调整（简化版） */
private fun Color.saturate(factor: Float): Color {
    // Each channel is pushed away from the plain mean of the three channels, not from a perceptual
    // gray. For example, with RGB 0.6, 0.4, 0.2 and factor 0.3, the mean is 0.4 and the result is
    // 0.66, 0.4, 0.14. A gray input stays unchanged.
    val avg = (red + green + blue) / 3f
    return Color(
        red = (red + (red - avg) * factor).coerceIn(0f, 1f),
        green = (green + (green - avg) * factor).coerceIn(0f, 1f),
        blue = (blue + (blue - avg) * factor).coerceIn(0f, 1f),
        alpha = alpha,
    )
}

/**
 * This one duration drives all nine color animations.
 */
private const val COLOR_ANIM_DURATION_MS = 800
