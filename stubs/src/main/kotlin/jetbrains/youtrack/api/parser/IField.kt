// Stand-in for the host application's search field (jetbrains.youtrack.api.parser): a field with its display text.
package jetbrains.youtrack.api.parser

interface IField {
    val presentation: String
}

class PredefinedField(override val presentation: String) : IField
