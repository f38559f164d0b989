// Stand-in for the host application's issue event categories (jetbrains.youtrack.event.category.issue): one category per kind of issue change, named like its bean.
package jetbrains.youtrack.event.category.issue

import jetbrains.youtrack.api.events.EventCategory

val issueCreatedCategory = EventCategory("issueCreatedCategory")
val issueDeletedCategory = EventCategory("issueDeletedCategory")
val issueResolvedCategory = EventCategory("issueResolvedCategory")
val issueVisibilityCategory = EventCategory("issueVisibilityCategory")
val projectCategory = EventCategory("projectCategory")
val summaryCategory = EventCategory("summaryCategory")
val descriptionCategory = EventCategory("descriptionCategory")
val customFieldCategory = EventCategory("customFieldCategory")
val linksCategory = EventCategory("linksCategory")
val tagsCategory = EventCategory("tagsCategory")
val starCategory = EventCategory("starCategory")
val votersCategory = EventCategory("votersCategory")
val attachmentsCategory = EventCategory("attachmentsCategory")
