// Stand-in for the host application's local scope API (jetbrains.youtrack.api.webr): beans bound to a bean container, whose reads run in a transaction with that container current.
package jetbrains.youtrack.api.webr

import jetbrains.youtrack.core.legacy.transactional
import kotlin.reflect.KProperty
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped

interface ContainerAware {
    val container: BeanContainer

    fun <T> transactionalInScope(block: () -> T): T = WebLocalScope.withContainer(container) { transactional(block) }
}

class LocalScopedDelegate<T>(private val block: () -> T) {
    operator fun getValue(thisRef: ContainerAware, property: KProperty<*>): T = thisRef.transactionalInScope(block)
}
