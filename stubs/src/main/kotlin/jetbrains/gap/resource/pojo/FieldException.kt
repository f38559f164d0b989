// Stand-in for the host application's REST field error (jetbrains.gap.resource.pojo): an error of one field of an entity class, with an error code.
package jetbrains.gap.resource.pojo

open class FieldException(
    val field: String,
    entityClass: Class<*>,
    val code: String,
    message: String
) : RuntimeException(message)
