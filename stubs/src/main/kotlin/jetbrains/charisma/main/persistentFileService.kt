// Stand-in for the host application's file links (jetbrains.charisma.main): the download path of a stored file, absolute under the location service when asked.
package jetbrains.charisma.main

import jetbrains.charisma.service.locationService
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.security.SignatureDuration

class PersistentFileService {
    fun urlOf(file: XdPersistentFile, fileName: String? = null, contentType: String? = null, absolute: Boolean = false,
              duration: SignatureDuration? = null): String {
        val path = "/api/files/${file.entity.id}"
        return if (absolute) locationService.getAbsoluteUrlWithAuth(path) else path
    }
}

val persistentFileService = PersistentFileService()
