// Stand-in for the host application's URL helper (webr.framework.url): the URL under which a classpath resource is served, absolute under the location service's base URL.
package webr.framework.url

import jetbrains.charisma.service.locationService

object UrlUtil {
    fun getClasspathResourceUri(path: String, absolute: Boolean): String {
        val relative = "/_classpath/" + path.trimStart('/')
        return if (absolute) locationService.absolutePath.trimEnd('/') + relative else relative
    }
}
