package jetbrains.youtrack.notifications.data

/**
 * An entity value of a change as shown (name) and its entity id.
 */
class EntityValueJSON(val name: String?, val entityId: String)
