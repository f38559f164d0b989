// Stand-in for the host application's location service (jetbrains.charisma.service): absolute URLs under a settable base URL.
package jetbrains.charisma.service

class LocationService {
    var absolutePath: String = System.getProperty("base.url", "http://localhost:8080")

    fun getAbsoluteUrlWithAuth(path: String): String = absolutePath.trimEnd('/') + path
}
