// Stand-in for the maker's bit helpers (jetbrains.exodus.util.ByteUtil).
package jetbrains.exodus.util

object ByteUtil {
    @JvmStatic fun or(a: Int, b: Int) = a or b
    @JvmStatic fun and(a: Int, b: Int) = a and b
    @JvmStatic fun xor(a: Int, b: Int) = a xor b
}
