// Stand-in for the host application's web application (webr.framework.controller): the request being served, a thread-local the host (or a test) sets.
package webr.framework.controller

import javax.servlet.http.HttpServletRequest

object BaseApplication {
    private val request = ThreadLocal<HttpServletRequest?>()

    fun getRequest(): HttpServletRequest = request.get() ?: throw IllegalStateException("No request is served on this thread")

    fun setRequest(value: HttpServletRequest?) = request.set(value)
}
