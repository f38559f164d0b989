/*
 * Handles unsubscribe links without authentication: GET and POST both decode a signed token and
 * answer with a temporary redirect to a path under the request's context path. With no token it
 * redirects to the error page. With an issue in the token, it either sends the logged-in recipient
 * to their notification settings with that thread to mute, or mutes the thread in the background.
 * Without an issue, it runs the full unsubscribe in the background. Background work is queued, so
 * the redirect does not wait for it.
 */
package jetbrains.youtrack.notifications.gaprest

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.exodus.core.execution.Job
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.filters.AuthIgnored
import jetbrains.youtrack.security.entitySigningService
import jetbrains.charisma.persistence.customfields.getUserActionJobProcessor
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@AuthIgnored
@Path("unsubscribe")
class UnsubscribeResource : Resource<Entity> {

    companion object : KLogging()

    @GET
    fun getUnsubscribe(@QueryParam("token") token: String?,
                       @Context request: HttpServletRequest): Response {
        return Response.temporaryRedirect(URI(request.contextPath + getRedirectUri(token)))
                .build()
    }

    @POST
    fun postUnsubscribe(@QueryParam("token") token: String?,
                        @Context request: HttpServletRequest): Response = getUnsubscribe(token, request)

    private fun getRedirectUri(token: String?): String {
        if (token == null) {
            return "/error"
        }
        // The issue is null when the token does not name one, and that selects the
        // full-unsubscribe branch below.
        val (user, issue) = entitySigningService.parseSign(token, XdIssue.Companion, true)
        return issue?.let {
            // When the link's user is the one logged in, nothing is muted here; the settings page
            // receives the issue id in the mute parameter instead.
            if (user == xdLoggedInUser) {
                "/users/?tab=notifications&mute=${it.xdId}"

            } else {
                async {
                    userProfileService.getNotificationsProfile(user).muteThread(it)
                }
                "/unsubscribed"
            }
        } ?: run {
            async { unsubscribeAction(user) }
            "/unsubscribed"
        }
    }

    /**
     * Runs the job later on the user action queue, inside its own transaction, and logs any
     * exception instead of rethrowing it, so a failed mute or unsubscribe never changes the
     * redirect already returned.
     */
    private fun async(job: () -> Unit) {
        getUserActionJobProcessor().queue(object : Job() {
            override fun execute() {
                try {
                    transactional { job() }
                } catch (e: Exception) {
                    logger.error("Failed to unsubscribe", e)
                }
            }

        })
    }
}
