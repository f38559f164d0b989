// Stand-in for the host application's link directions (jetbrains.charisma.links.persistent).
package jetbrains.charisma.links.persistent

enum class LinkDirection {
    OUTWARD,
    INWARD,
    BOTH
}
