// Stand-in for the host application's REST auth filter marker (jetbrains.youtrack.gaprest.filters): resources marked so are served without a login.
package jetbrains.youtrack.gaprest.filters

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class AuthIgnored
