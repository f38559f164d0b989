/*
 * Caches the parse results and errors of saved queries, keyed by entity id. getOrParse reuses an
 * entry whose timestamp is at least notOlderThen. Otherwise it calls parseAndCache, which parses
 * the query as its owner under a temporary server principal and overwrites the entry.
 */
package jetbrains.youtrack.notifications.analyzer

import java.util.LinkedHashMap

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.ParseError
import jetbrains.youtrack.api.parser.Parser
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdSavedQuery

open class ParseResultsCache(val parser: Parser) {
  private val cache: LinkedHashMap<EntityId, CacheEntry> = object : LinkedHashMap<EntityId, CacheEntry>() {}

  fun getOrParse(query: XdSavedQuery, notOlderThen: Long): Pair<IParseResult, Iterable<ParseError>> {
    val entry = cache[query.entityId]
    // An entry whose timestamp equals notOlderThen counts as fresh: timestamp 100 with
    // notOlderThen 100 is reused, while 99 is reparsed.
    if (entry != null && entry.timestamp >= notOlderThen) {
      return entry.parseResult to entry.parseErrors
    } else {
      return parseAndCache(query)
    }
  }

  private fun parseAndCache(query: XdSavedQuery): Pair<IParseResult, Iterable<ParseError>> {
    val owner = query.owner
    val context = Context()
    val user = owner.entity
    val principalManager = principalManager
    try {
      principalManager.setTemporaryServerPrincipal(user)
      val result = parser.parse(null, query.query, context)
      val parseErrors = result.getParseErrors(context, owner) ?: listOf()
      cache.put(query.entityId, CacheEntry(result, parseErrors))
      return result to parseErrors
    } finally {
      // This runs even if parsing throws, so the temporary principal is always removed.
      principalManager.unsetTemporaryServerPrincipal()
    }
  }

}
