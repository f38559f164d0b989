// Stand-in for the host application's service accessors (jetbrains.charisma.service): user profiles, server location and markup rendering.
package jetbrains.charisma.service

import jetbrains.charisma.plugin.XdUserProfileService

val userProfileService = XdUserProfileService()

val locationService = LocationService()

val markupRenderFactory = MarkupRenderFactory()
