package com.milanix.musicplayer.domain.model

/**
 * 主题配置
 */
data class ThemeConfig(
    val darkMode: String = "system",
    val useDynamicColor: Boolean = true,
    val primaryColorHex: String = "#6750A4",
    val backgroundImagePath: String = "",
    val playerLayoutMode: PlayerLayoutMode = PlayerLayoutMode.COVER,
    val fontSize: Float = 1.0f,
    val useCoverColorTheme: Boolean = true  // 播放时是否使用封面颜色主题
)
