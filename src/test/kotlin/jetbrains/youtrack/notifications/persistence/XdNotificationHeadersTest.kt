package jetbrains.youtrack.notifications.persistence

import jetbrains.youtrack.core.legacy.transactional
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class XdNotificationHeadersTest {
    @Test
    fun `headers are stored compressed and read back in order`() {
        val headers = linkedMapOf("X-Thread" to "PRJ-1", "In-Reply-To" to "<Issue1@host>")
        transactional {
            val notification = XdOpenNotification.new {
                fromEmail = "from@host"
                toEmails = "to@host"
                decompressedHeaders = headers
            }
            assertEquals(headers, notification.decompressedHeaders)
            assertEquals(headers.keys.toList(), notification.decompressedHeaders!!.keys.toList())

            notification.decompressedHeaders = emptyMap()
            assertNull(notification.compressedHeaders)
            assertNull(notification.decompressedHeaders)
        }
    }
}
