// Stand-in for the host application's principal manager (jetbrains.youtrack.core.security): a temporary principal becomes the thread's current user until unset, which restores the previous one.
package jetbrains.youtrack.core.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity

class PrincipalManager {
    private val previous = ThreadLocal.withInitial { ArrayDeque<Entity?>() }

    fun setTemporaryServerPrincipal(user: Entity) {
        previous.get().addLast(currentUser.get())
        currentUser.set(user)
    }

    fun unsetTemporaryServerPrincipal() {
        val stack = previous.get()
        currentUser.set(if (stack.isEmpty()) null else stack.removeLast())
    }
}

val principalManager = PrincipalManager()
