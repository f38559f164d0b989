// Stand-in for the host application's default avatar (jetbrains.charisma.persistence.user); no job's result depends on avatars, so it holds a settable URL.
package jetbrains.charisma.persistence.user

open class DefaultAvatarUrlHolder {
    var url: String = "/static/avatar.png"
}
