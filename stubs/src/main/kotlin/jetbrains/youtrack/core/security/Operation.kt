// Stand-in for the host application's access operations (jetbrains.youtrack.core.security): the operations the module checks.
package jetbrains.youtrack.core.security

enum class Operation {
    READ,
    PRIVATE_READ
}
