// Stand-in for the host application's logged-in user accessor (jetbrains.charisma.persistent), in its own file beside the property of the same JVM name.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

fun getXdLoggedInUser(): XdUser = xdLoggedInUser
