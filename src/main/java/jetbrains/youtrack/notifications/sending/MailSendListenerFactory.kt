/*
 * Builds mail send listeners whose success and failure callbacks run inside the bean container of
 * the thread that created them. The factory is a named bean, and the top-level property looks it
 * up by that name on each access.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.MailSendListenerAdapter
import jetbrains.youtrack.api.notifications.MessageSendListener
import org.springframework.stereotype.Component
import webr.framework.controller.WebLocalScope

@Component("mailSendListenerFactory")
class MailSendListenerFactory {

    /**
     * Mail is sent on an executor thread; the callbacks run there with the bean container of the
     * thread that created the listener.
     */
    fun createContainerAwareListener(
        onOk: (recipients: Array<String>, messageId: String?) -> Unit,
        onError: (e: Exception) -> Unit
    ): MessageSendListener {
        // Captured here, on the creating thread, because the callbacks may run later on another
        // thread.
        val container = WebLocalScope.getContainerDontCreate()
        return object : MailSendListenerAdapter() {
            override fun ok(recipients: Array<String>, messageId: String?) {
                WebLocalScope.withContainer(container) { onOk(recipients, messageId) }
            }

            override fun error(e: Exception) {
                // Failures use the same captured container, so onError sees the same beans as
                // onOk.
                WebLocalScope.withContainer(container) { onError(e) }
            }
        }
    }
}

val mailSendListenerFactory: MailSendListenerFactory
    get() = ServiceLocator.getBean("mailSendListenerFactory") as MailSendListenerFactory
