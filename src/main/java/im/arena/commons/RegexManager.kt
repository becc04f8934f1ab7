/*
 * Extracts one capture group from optional text, compiling the regular expression anew on every
 * call.
 */
package im.arena.commons

object RegexManager {
    /**
     * The given group of the pattern's first match in content, or null for null content or no
     * match: "poll/3" with "poll/(\\d+)" and group 1 gives "3".
     */
    fun extractItem(pattern: String, content: String?, group: Int): String? {
        return content?.let { Regex(pattern).find(it)?.groupValues?.get(group) }
    }
}
