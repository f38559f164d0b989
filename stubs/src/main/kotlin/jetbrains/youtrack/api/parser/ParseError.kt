// Stand-in for the host application's search parse error (jetbrains.youtrack.api.parser).
package jetbrains.youtrack.api.parser

class ParseError(val message: String) {
    override fun toString() = message
}
