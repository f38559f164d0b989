/*
 * Pairs a parse result with its errors and stamps the creation time in milliseconds.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.ParseError

internal data class CacheEntry(val parseResult: IParseResult, val parseErrors: Iterable<ParseError>) {
    val timestamp = System.currentTimeMillis()
}
