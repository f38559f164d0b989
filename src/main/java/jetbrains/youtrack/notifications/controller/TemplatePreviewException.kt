package jetbrains.youtrack.notifications.controller

/**
 * A template that failed to parse or to render in a preview; error is the code of the failure.
 */
class TemplatePreviewException(val error: String, message: String, cause: Throwable) : Exception(message, cause)
