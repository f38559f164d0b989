// Stand-in for the host application's watch rule types (jetbrains.youtrack.core.watchFolder): one bit per kind of change a rule asks about.
package jetbrains.youtrack.core.watchFolder

enum class RuleType(val mask: Int) {
    NOTIFY_ON_NEW_ISSUE(1),
    NOTIFY_ON_ISSUE_UPDATE(2),
    NOTIFY_ON_COMMENT_POST(4),
    NOTIFY_ON_ISSUE_RESOLVE(8),
    NOTIFY_ON_TAG(16),
    NOTIFY_ON_UNTAG(32),
    NOTIFY_ON_VOTE(64),
    NOTIFY_ON_TIME_TRACKING(128);

    fun `is`(mask: Int): Boolean = Companion.`is`(mask, this.mask)

    companion object {
        fun `is`(mask: Int, typeMask: Int): Boolean = mask and typeMask != 0
    }
}
