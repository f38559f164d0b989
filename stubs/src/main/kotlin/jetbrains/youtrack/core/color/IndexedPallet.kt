// Stand-in for the host application's tag colour palette (jetbrains.youtrack.core.color): foreground and background per palette entry.
package jetbrains.youtrack.core.color

enum class IndexedPallet(val fg: String, val bg: String) {
    C0("#444444", "#ffffff"),
    C1("#ffffff", "#8d5100"),
    C2("#ffffff", "#ce6700"),
    C3("#ffffff", "#409600"),
    C4("#ffffff", "#0070e4"),
    C5("#ffffff", "#900052"),
    C6("#ffffff", "#0050a1"),
    C7("#ffffff", "#2f9890"),
    C8("#ffffff", "#8e1600"),
    C9("#ffffff", "#dc0083"),
    C10("#444444", "#e6e6e6")
}
