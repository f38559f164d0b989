// Stand-in for the host application's bean lookup (jetbrains.springframework.configuration.runtime): beans by name from the Spring context the start sets.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    var applicationContext: ApplicationContext? = null

    fun getBean(name: String): Any =
        (applicationContext ?: throw IllegalStateException("No application context is set")).getBean(name)
}
