// Stand-in for the host application's signed links (jetbrains.youtrack.security): a token naming a user and an optional entity, with an expiry, signed by HMAC with a secret drawn per run.
package jetbrains.youtrack.security

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.ws.rs.BadRequestException
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.findById

enum class SignatureDuration(val millis: Long) {
    NOTIFICATIONS(TimeUnit.DAYS.toMillis(30)),
    UNSUBSCRIBE(TimeUnit.DAYS.toMillis(365))
}

class EntitySigningService {
    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")

    private fun sign(payload: String): String = Mac.getInstance("HmacSHA256").run {
        init(key)
        Base64.getUrlEncoder().withoutPadding().encodeToString(doFinal(payload.toByteArray()))
    }

    /** Token of the form "userId.entityId.expiresAt.signature"; entityId is empty without an entity. */
    fun newSign(user: XdUser, entity: XdEntity?, duration: SignatureDuration): String {
        val payload = "${user.xdId}.${entity?.xdId ?: ""}.${System.currentTimeMillis() + duration.millis}"
        return "$payload.${sign(payload)}"
    }

    /** The user and entity the token was made for; a forged, malformed or (when checked) expired token is refused. */
    fun <T : XdEntity> parseSign(token: String, entityType: XdEntityType<T>, checkExpiration: Boolean): Pair<XdUser, T?> {
        val parts = token.split('.')
        if (parts.size != 4) throw BadRequestException("Malformed signature")
        val payload = parts.subList(0, 3).joinToString(".")
        if (!MessageDigest.isEqual(sign(payload).toByteArray(), parts[3].toByteArray())) {
            throw BadRequestException("Invalid signature")
        }
        if (checkExpiration && (parts[2].toLongOrNull() ?: 0L) < System.currentTimeMillis()) {
            throw BadRequestException("Signature expired")
        }
        try {
            val user = XdUser.findById(parts[0])
            val entity = parts[1].takeIf { it.isNotEmpty() }?.let { entityType.findById(it) }
            if (user.entity.type != XdUser.entityType || (entity != null && entity.entity.type != entityType.entityType)) {
                throw BadRequestException("Signature names an entity of another type")
            }
            return user to entity
        } catch (e: IllegalArgumentException) {
            throw BadRequestException("Signed entity not found")
        }
    }
}

val entitySigningService = EntitySigningService()

fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
