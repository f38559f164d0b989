// Stand-in for the host application's tag colour palette (jetbrains.youtrack.core.color): foreground and background per palette entry.
package jetbrains.youtrack.core.color

enum class IndexedPallet(val fg: String, val bg: String) {
    C0("#444444", "#ffffff"),
    C10("#444444", "#e6e6e6")
}
