// Stand-in for the host application's user profile accessor (jetbrains.charisma.service), in its own file beside the property of the same JVM name.
package jetbrains.charisma.service

import jetbrains.charisma.plugin.XdUserProfileService

fun getUserProfileService(): XdUserProfileService = userProfileService
