// Stand-in for the host application's field value colour (jetbrains.youtrack.api.customfields): background and foreground, null when the value has no colour.
package jetbrains.youtrack.api.customfields

class FieldColor(private val background: String?, private val foreground: String?) {
    fun bg(): String? = background

    fun fg(): String? = foreground
}
