// Stand-in for the host application's hub settings (jetbrains.youtrack.config): avatars only, which no job's result depends on; off unless set.
package jetbrains.youtrack.config

import jetbrains.exodus.entitystore.Entity

class RingConfig {
    var isEnabled: Boolean = false
    var hubUrl: String = "http://localhost/hub"
}

class RingUrls {
    fun getAbsoluteHubUserAvatarUrl(user: Entity): String = "${ringConfig.hubUrl}/users/${user.id}/avatar"
}

val ringConfig = RingConfig()

val ringUrls = RingUrls()
