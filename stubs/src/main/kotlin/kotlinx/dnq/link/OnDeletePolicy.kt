// Stand-in for the maker's link deletion policies (kotlinx.dnq.link).
package kotlinx.dnq.link

enum class OnDeletePolicy { CASCADE, CLEAR }
