package com.milanix.musicplayer.data.plugin.lx

/**
 * Reads the @name, @version, @author, @description and @homepage tags of the block comment that
 * opens an LX script. A missing comment or tag leaves that field empty.
 */
object LxPluginHeaderParser {
    private val headerRegex = Regex("""^\s*/\*+([\s\S]*?)\*/""")
    private val tagRegex = Regex("""^[\s*]*@(\w+)[ \t]+(.+)$""", RegexOption.MULTILINE)

    fun parse(script: String): LxPluginInfo {
        val header = headerRegex.find(script)?.groupValues?.get(1) ?: return LxPluginInfo()
        val tags = tagRegex.findAll(header).associate { it.groupValues[1] to it.groupValues[2].trim() }
        return LxPluginInfo(
            name = tags["name"].orEmpty(),
            version = tags["version"].orEmpty(),
            author = tags["author"].orEmpty(),
            description = tags["description"].orEmpty(),
            homepage = tags["homepage"].orEmpty()
        )
    }
}
