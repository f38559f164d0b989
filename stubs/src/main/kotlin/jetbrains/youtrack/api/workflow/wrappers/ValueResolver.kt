// Stand-in for the host application's script value resolver (jetbrains.youtrack.api.workflow.wrappers): wraps entities for templates.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.entitystore.Entity

class ValueResolver {
    fun wrapEntity(entity: Entity) = EntityWrapper(entity)
}

class ValueResolverFactory {
    val valueResolver = ValueResolver()
}
