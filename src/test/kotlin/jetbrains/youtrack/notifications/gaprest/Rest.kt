/*
 * Reproduces, for tests, what the host supplies around a REST call. A proxied servlet request
 * carries only query parameters and the context path. call installs that request and the current
 * user on the thread, runs the block in a transaction, and clears both afterwards. post applies
 * the Secured checks before updateFrom, and user makes a fixture user in a new group with the
 * given permissions.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.currentUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.notifications.Fixtures
import java.lang.reflect.Proxy
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.ForbiddenException
import webr.framework.controller.BaseApplication

/**
 * The host's part of a REST call: the request and the logged-in user of the serving thread, the transaction, and
 * the access checks on a sub-resource.
 */
object Rest {
    const val CONTEXT_PATH = "/tracker"

    /**
     * The proxy answers only getParameter (from the map, or null for an absent key) and
     * getContextPath. Any other method throws UnsupportedOperationException, so code under test
     * that uses more of the request fails loudly.
     */
    fun request(params: Map<String, String>): HttpServletRequest =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, method, args ->
            when (method.name) {
                "getParameter" -> params[args[0]]
                "getContextPath" -> CONTEXT_PATH
                else -> throw UnsupportedOperationException(method.name)
            }
        } as HttpServletRequest

    /**
     * A null user leaves currentUser unset, which makes the call a guest call.
     */
    fun <T> call(user: XdUser?, vararg params: Pair<String, String>, block: () -> T): T {
        if (user != null) currentUser.set(user.entity)
        BaseApplication.setRequest(request(params.toMap()))
        try {
            return transactional(block)
        } finally {
            currentUser.remove()
            BaseApplication.setRequest(null)
        }
    }

    /** POST to a sub-resource entity. */
    fun post(target: Entity, sent: Entity): Entity {
        // A Secured target needs both canAccess and canUpdate, or the call throws
        // ForbiddenException. A target that is not Secured is updated without any check.
        if (target is Secured && !(target.canAccess() && target.canUpdate())) throw ForbiddenException()
        target.updateFrom(sent)
        return target
    }

    /**
     * Every call creates a new group with a unique name. The default empty string gives the group
     * an empty permission string.
     */
    fun user(permissions: String = ""): XdUser = Fixtures.user {
        groups.add(XdUserGroup.new { name = Fixtures.unique("group"); this.permissions = permissions })
    }
}
