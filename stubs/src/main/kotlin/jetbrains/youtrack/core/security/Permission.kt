// Stand-in for the host application's permissions (jetbrains.youtrack.core.security): the permissions the module checks; a user holds those named in the permissions of its groups.
package jetbrains.youtrack.core.security

enum class Permission {
    ADMIN_READ_APP,
    ADMIN_UPDATE_APP,
    READ_HIDDEN_STUFF,
    UPDATE_PROJECT,
    CREATE_COMMENT
}
