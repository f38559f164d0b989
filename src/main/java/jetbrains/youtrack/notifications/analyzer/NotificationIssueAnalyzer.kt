/*
 * Works out which users' watch rules should be notified about an issue change, recording tag
 * reasons and saved-search reasons into a NotificationAnalysisMutable. Callers pass a cumulative
 * mask, and a rule applies only when match finds its own mask overlapping it and its owner can
 * read the issue. On the cluster paths, the owner must also be able to read the duplicate and have
 * duplicate-cluster notifications enabled. Tag rules are checked directly, while saved-search
 * rules need their query parsed through a per-thread cache and evaluated against the issue under
 * the rule owner's temporary principal. init must have run before any saved-search analysis,
 * because it creates that cache.
 */
package jetbrains.youtrack.notifications.analyzer

import javax.annotation.PostConstruct
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.parser.search.MeUserAnalyzer
import jetbrains.charisma.parser.search.MeUserData
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.plugin.XdUserProfileService
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.watchfolder.DefaultSavedQueriesContainer
import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.util.ByteUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.Parser
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.isAccessible
import jetbrains.youtrack.persistent.searchRequest
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.persistent.watchRules
import jetbrains.youtrack.service.issueDuplicateService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.distinct
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("notificationIssueAnalyzer")
class NotificationIssueAnalyzer {

    companion object : KLogging()

    @Autowired
    private lateinit var parser: Parser

    /**
     * Lateinit and set only in init, so reading it before init throws.
     */
    private lateinit var parseResultsCache: ThreadLocal<ParseResultsCache>

    /**
     * Built on the first isPredefined call and reused for the rest of this instance's lifetime.
     */
    private val predefinedSavedQueries by lazy {
        savedQueriesProvider.defaultSavedQueryProviders.map { it.orCreateSavedQuery }.toHashSet()
    }

    @PostConstruct
    fun init() {
        // withInitial gives each thread its own ParseResultsCache, created on that thread's first
        // get(), so parse results are never shared between threads.
        parseResultsCache = ThreadLocal.withInitial { ParseResultsCache(parser) }
    }

    /**
     * Looked up from ServiceLocator on every access rather than injected.
     */
    private val savedQueriesProvider: DefaultSavedQueriesContainer
        get() = ServiceLocator.getBean("savedQueriesProvider") as DefaultSavedQueriesContainer

    private val meUserAnalyzer: MeUserAnalyzer
        get() = ServiceLocator.getBean("meUserAnalyzer") as MeUserAnalyzer

    /**
     * Plain-issue path: the duplicate is null, so the cluster-notification setting is never read
     * and no second readability check applies.
     */
    fun analyze(issue: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable) {
        analyzeIssueTags(issue, null, cumulativeMask, tasks)
        analyzeSavedSearches(issue, null, cumulativeMask, tasks)
    }

    /**
     * A non-null duplicate turns both passes into cluster mode; a null duplicate makes this behave
     * exactly like analyze.
     */
    fun analyzeClusterRoot(root: XdIssue, duplicate: XdIssue?, cumulativeMask: Int, tasks: NotificationAnalysisMutable) {
        analyzeIssueTags(root, duplicate, cumulativeMask, tasks)
        analyzeSavedSearches(root, duplicate, cumulativeMask, tasks)
    }

    /**
     * For each other member of the root's duplicate cluster, reports the starred-tag rules and the
     * reporter's reported-by-me rule, using the member's id as the reason.
     */
    fun analyzeClusterMembers(root: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable) {
        // The reported-by-me folder is matched by its localized display name, so the lookup
        // depends on the current locale's message.
        val byMe = localizer.localizedMsg("youtrack.savedsearch.reported_by_me.name")
        val cachedUserProfileService = userProfileService
        for (duplicate in issueDuplicateService.getDuplicateCluster(root)) {
            // The root itself and deleted members are skipped.
            if (duplicate == root || duplicate.deleted) continue

            val duplicateId = duplicate.idReadable

            // Only the star tag is examined, found by comparing the tag name with
            // starService.starName.
            for (tag in duplicate.tags.query(XdIssueTag::name eq starService.starName).asSequence()) {
                // A zero mask can never pass match, so testing it first skips the profile and
                // access lookups; both the root and the member must be readable by the owner.
                for (rule in tag.watchRules.asSequence().filter { rule ->
                    rule.mask != 0 && rule.owner.let { owner ->
                        cachedUserProfileService.isClusterNotificationEnabledFor(owner)
                                && match(rule.mask, cumulativeMask)
                                && rule.watchFolder.isVisible(owner)
                                && root.isAccessible(Operation.READ, owner)
                                && duplicate.isAccessible(Operation.READ, owner)
                    }
                }) {
                    tasks.addTagReason(rule, duplicateId)
                }
            }
            // Only the first of the reporter's rules on that folder is used, and only root
            // readability is checked for it.
            duplicate.reporter.watchRules
                    .filter { it.watchFolder.name eq byMe }
                    .firstOrNull()?.let { rule ->
                        if (cachedUserProfileService.isClusterNotificationEnabledFor(rule.owner) && match(rule.mask, cumulativeMask)
                                && root.isAccessible(Operation.READ, rule.owner)) {
                            tasks.addSavedSearchReason(rule, duplicateId)
                        }
                    }
        }
    }

    /**
     * Reports each rule of one tag whose mask overlaps ruleTypeMask, whose folder is visible to
     * its owner and whose owner can read the issue.
     */
    fun analyzeTagChange(tag: XdIssueTag, ruleTypeMask: Int, issue: XdIssue, tasks: NotificationAnalysisMutable) {
        // Lazy, so the readable id is computed only if at least one rule passes.
        val issueId by lazy { issue.idReadable }
        for (rule in tag.watchRules.asSequence().filter { rule ->
            match(rule.mask, ruleTypeMask) && rule.owner.let { owner ->
                rule.watchFolder.isVisible(owner) && issue.isAccessible(Operation.READ, owner)
            }
        }) {
            tasks.addTagReason(rule, issueId)
        }
    }

    private fun analyzeIssueTags(issue: XdIssue,
                                 duplicate: XdIssue? = null,
                                 cumulativeMask: Int,
                                 tasks: NotificationAnalysisMutable) {

        // Cluster mode is signalled solely by the presence of a duplicate.
        val notClusterRoot = duplicate == null
        val issueId = issue.idReadable
        val cachedUserProfileService = userProfileService

        for (tag in issue.tags.asSequence()) {
            for (rule in tag.watchRules
                    .asSequence()
                    .filter { rule ->
                        rule.mask != 0 && rule.owner.let { owner ->
                            (notClusterRoot || cachedUserProfileService.isClusterNotificationEnabledFor(owner))
                                    && match(rule.mask, cumulativeMask)
                                    && rule.watchFolder.isVisible(owner)
                                    && issue.isAccessible(Operation.READ, owner)
                                    && (duplicate?.isAccessible(Operation.READ, owner) != false)
                        }
                    }) {
                tasks.addTagReason(rule, issueId)
            }
        }
    }

    private fun analyzeSavedSearches(issue: XdIssue,
                                     duplicate: XdIssue?,
                                     cumulativeMask: Int,
                                     tasks: NotificationAnalysisMutable) {

        val notClusterRoot = duplicate == null
        val issueId = issue.idReadable
        val cachedUserProfileService = userProfileService
        // Only saved queries that have at least one watch rule are scanned, and distinct removes
        // repeated entities.
        val savedQueriesWithRules = XdSavedQuery.query(LinkNotNull("watchRules")).distinct()
        val cache = parseResultsCache.get()
        for (savedQuery in savedQueriesWithRules) {
            val searchRequest = savedQuery.searchRequest
            val queryOwner = searchRequest.owner
            // A saved query whose search request is no longer its owner's current one is skipped
            // with a debug message.
            if (queryOwner.searchRequest != searchRequest) {
                logger.debug { "Skipped analysis of saved search ${savedQuery.entityId}, it refers to abandoned search request for user ${queryOwner.entityId}" }
                continue
            }

            val predefined = isPredefined(savedQuery)
            val rules: XdQuery<XdWatchRule>
            val rulesCount: Int
            // Predefined queries keep their whole rule set and defer the mask check to the later
            // filter; -1 keeps getRelevantWatchRules off its single-rule shortcut.
            if (predefined) {
                rules = savedQuery.watchRules
                rulesCount = -1
            } else {
                // Filtering on the raw mask property here lets a query with no overlapping rule be
                // skipped before any parsing.
                val matchedRuleList = savedQuery.watchRules.entityIterable.filter { match(it.getProperty("mask") as Int, cumulativeMask) }
                if (matchedRuleList.isEmpty()) {
                    continue
                }

                rules = matchedRuleList.asQuery(XdWatchRule)
                rulesCount = matchedRuleList.size
            }

            try {
                val context = Context()

                // Uses the after-change update time, else the before-change one, else 60000 ms
                // before now, and passes it to the parse cache with the query.
                val time = tasks.issueAfterChange?.updated
                        ?: tasks.issueBeforeChange?.updated
                        ?: System.currentTimeMillis() - 60000

                val (parseResult, parseErrors) = cache.getOrParse(savedQuery, time)
                // Rules are evaluated only when parsing produced no errors; otherwise the errors
                // are logged at debug level.
                if (isEmpty(parseErrors)) {
                    val meData = meUserAnalyzer.getMeData(parseResult, issue)

                    val matchedRules = getRelevantWatchRules(savedQuery, rules, queryOwner, meData, rulesCount)
                    // Predefined branches add the mask check that was skipped earlier, and cluster
                    // branches add the profile check; every branch requires the owner to read the
                    // issue and any duplicate.
                    val relevantRulesList =
                            if (notClusterRoot) {
                                if (predefined) {
                                    matchedRules.filter { rule ->
                                        match(rule.mask, cumulativeMask)
                                                && issue.isAccessible(Operation.READ, rule.owner)
                                                && duplicate?.isAccessible(Operation.READ, rule.owner) != false
                                    }
                                } else {
                                    matchedRules.filter { rule ->
                                        issue.isAccessible(Operation.READ, rule.owner)
                                                && duplicate?.isAccessible(Operation.READ, rule.owner) != false
                                    }
                                }
                            } else {
                                if (predefined) {
                                    matchedRules.filter { rule ->
                                        match(rule.mask, cumulativeMask) && rule.owner.let { owner ->
                                            cachedUserProfileService.isClusterNotificationEnabledFor(owner)
                                                    && issue.isAccessible(Operation.READ, owner)
                                                    && duplicate?.isAccessible(Operation.READ, rule.owner) != false
                                        }
                                    }
                                } else {
                                    matchedRules.filter { rule ->
                                        rule.owner.let { owner ->
                                            cachedUserProfileService.isClusterNotificationEnabledFor(owner)
                                                    && issue.isAccessible(Operation.READ, owner)
                                                    && duplicate?.isAccessible(Operation.READ, rule.owner) != false
                                        }
                                    }
                                }
                            }

                    for (rule in relevantRulesList) {
                        // The owner is read from the raw link; rules without an owner link are
                        // ignored.
                        val ruleOwner = rule.entity.getLink("owner")
                        if (ruleOwner != null) {
                            // the query is evaluated on behalf of the rule owner
                            val manager = principalManager
                            // The finally block restores the principal even if matchesIssue
                            // throws, before the exception reaches the outer catch.
                            try {
                                manager.setTemporaryServerPrincipal(ruleOwner)
                                if (parseResult.matchesIssue(issue, context, ruleOwner.toXd<XdUser>())) {
                                    tasks.addSavedSearchReason(rule, issueId)
                                }
                            } finally {
                                manager.unsetTemporaryServerPrincipal()
                            }
                        }
                    }

                } else {
                    logger.debug { createErrorDescription("Parse errors", savedQuery, parseErrors.joinToString(";") { it.message }) }
                }

            } catch (exception: RuntimeException) {
                // A RuntimeException for one saved query is logged, and the loop continues with
                // the next query.
                logger.error(exception) { createErrorDescription("Exception", savedQuery, exception.message) }
            }
        }
    }

    /**
     * Returns true whenever ByteUtil.and of the two masks is non-zero.
     */
    private fun match(ruleMask: Int, cumulativeMask: Int): Boolean = ByteUtil.and(ruleMask, cumulativeMask) != 0

    /**
     * Reads the duplicate-cluster flag from the user's notifications profile.
     */
    private fun XdUserProfileService.isClusterNotificationEnabledFor(user: XdUser): Boolean =
            getNotificationsProfile(user).isDuplicateClusterNotificationsEnabled

    private fun getRelevantWatchRules(savedQuery: XdSavedQuery,
                                      watchRules: XdQuery<XdWatchRule>,
                                      queryOwner: XdUser,
                                      meData: MeUserData,
                                      count: Int): List<XdWatchRule> {

        // A single-user query yields only rules owned by the query owner, and only when meData
        // includes that owner; otherwise the result is an empty list.
        return if (savedQuery.isSingleUser) {
            (if (meData.hasUser(queryOwner)) {
                // A count of 1 arises only for a non-predefined query with exactly one matching
                // rule, so the first rule is checked directly instead of iterating.
                if (count == 1) {
                    val rule = watchRules.first()
                    if (rule.entity.getLink("owner") == queryOwner.entity) {
                        listOf(rule)
                    } else {
                        null
                    }
                } else {
                    watchRules.asIterable().filter { rule ->
                        rule.entity.getLink("owner") == queryOwner.entity
                    }
                }
            } else {
                null
            }) ?: emptyList()

        } else {
            // For shared queries, meData filters the rules first, then the saved query keeps those
            // visible to their owners.
            savedQuery.filterSharedVisible(meData.filterWatchRules(watchRules))
        }
    }

    /**
     * Builds a multi-line description for the log, showing "?" when the error message is null.
     */
    private fun createErrorDescription(message: String, savedQuery: XdSavedQuery, error: String?): String {
        val builder = StringBuilder()
        builder.append(message).append(" while processing saved search:\n\n")
        builder.append("\tId   : ${savedQuery.entityId}").append("\n")
        builder.append("\tName : ${savedQuery.name}").append("\n")
        builder.append("\tOwner: ${savedQuery.searchRequest.owner.login}").append("\n")
        builder.append("\tQuery: [${savedQuery.query}]").append("\n")
        builder.append("\tError: ${error ?: "?"}").append("\n")
        return builder.toString()
    }

    /**
     * Membership test against the lazily built set; the first call triggers building it.
     */
    private fun isPredefined(savedQuery: XdSavedQuery): Boolean =
            savedQuery in predefinedSavedQueries
}
