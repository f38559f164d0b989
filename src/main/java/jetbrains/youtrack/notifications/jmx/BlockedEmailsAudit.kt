/*
 * Exposes blocked notification addresses over JMX through Spring's managed-resource annotations.
 * The two attributes count and list users whose profile has emailBlocked set. The two operations
 * set or clear that flag for each user whose email matches, inside transactionalInScope.
 */
package jetbrains.youtrack.notifications.jmx

import java.util.SortedSet

import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource(description = "Diagnostic tool for blocked notification addresses")
@Component("BlockedEmailsAudit")
class BlockedEmailsAudit: ContainerAware {

    override val container: BeanContainer = WebLocalScope.getContainer()

    @get:ManagedAttribute
    val blockedEmailsCount: Int by LocalScopedDelegate {
        // All users are loaded into a list first, so the emailBlocked filter runs in memory rather
        // than in the query.
        XdUser.all().toList().filter { it.profile.emailBlocked }.count()
    }

    @get:ManagedAttribute
    val blockedEmails: SortedSet<String> by LocalScopedDelegate {
        // Users with a null email are dropped and duplicate emails merge in the sorted set, so
        // this can hold fewer entries than blockedEmailsCount.
        XdUser.all().toList().filter { it.profile.emailBlocked }
            .mapNotNull { it.email }.toSortedSet()
    }

    @ManagedOperation
    fun blockEmail(email: String) {
        transactionalInScope {
            // Matching is exact equality: no match changes nothing, and several matches are all
            // updated.
            XdUser.all().filter { it.email eq email }.toList().forEach {
                it.profile.emailBlocked = true
                it.profile.emailBlockReason = "Blocked manually be the administrator"
            }
        }
    }

    @ManagedOperation
    fun unblockEmail(email: String) {
        transactionalInScope {
            XdUser.all().filter { it.email eq email }.toList().forEach {
                // Only the flag is cleared; emailBlockReason keeps its earlier value.
                it.profile.emailBlocked = false
            }
        }
    }
}
