// Stand-in for the host application's localized REST field error (jetbrains.youtrack.gaprest.exception): the message is the localizer's text for the key and arguments.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.l10n.localizer

class LocalizedFieldException(
    field: String,
    entityClass: Class<*>,
    code: String,
    messageKey: String,
    vararg args: Any?
) : FieldException(field, entityClass, code, localizer.localizedMsg(messageKey, *args))
