// Stand-in for the host application's event category helpers (jetbrains.youtrack.event.category): category lookup by name, the category beans and custom field value presentation.
package jetbrains.youtrack.event.category

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.*
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import kotlinx.dnq.toXd

private val knownCategories: Map<String, EventCategory> by lazy {
    listOf(
        issueCreatedCategory, issueDeletedCategory, issueResolvedCategory, issueVisibilityCategory, projectCategory,
        summaryCategory, descriptionCategory, customFieldCategory, linksCategory, tagsCategory, starCategory,
        votersCategory, attachmentsCategory, commentTextCategory
    ).associateBy { it.name }
}

private val otherCategories = java.util.concurrent.ConcurrentHashMap<String, EventCategory>()

fun findEventCategory(name: String): EventCategory =
    knownCategories[name] ?: otherCategories.getOrPut(name) { EventCategory(name) }

/**
 * A custom field value entity as text: a user's visible name for user fields, else the value's name; empty for no value.
 */
fun getPresentation(event: Event, prototype: XdAbstractCustomFieldPrototype, value: Entity?): String = when {
    value == null -> ""
    prototype.type.holdsUsers -> value.toXd<XdUser>().visibleName
    else -> (value.getProperty("name") ?: value.toIdString()).toString()
}

/**
 * The category beans the mappers autowire by name.
 */
@Configuration(proxyBeanMethods = false)
class EventCategoryBeans {
    @Bean fun issueCreatedCategory() = issueCreatedCategory
    @Bean fun issueDeletedCategory() = issueDeletedCategory
    @Bean fun issueResolvedCategory() = issueResolvedCategory
    @Bean fun issueVisibilityCategory() = issueVisibilityCategory
    @Bean fun projectCategory() = projectCategory
    @Bean fun summaryCategory() = summaryCategory
    @Bean fun descriptionCategory() = descriptionCategory
    @Bean fun customFieldCategory() = customFieldCategory
    @Bean fun linksCategory() = linksCategory
    @Bean fun tagsCategory() = tagsCategory
    @Bean fun starCategory() = starCategory
    @Bean fun votersCategory() = votersCategory
    @Bean fun attachmentsCategory() = attachmentsCategory
    @Bean fun commentTextCategory() = commentTextCategory
}
