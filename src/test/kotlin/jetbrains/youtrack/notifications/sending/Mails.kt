package jetbrains.youtrack.notifications.sending

import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import jetbrains.youtrack.notifications.TestHost
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.SendingDurabilityJob

/** The first mail GreenMail received that names [address] in To or Cc, waiting up to 20 s. */
fun awaitMail(address: String): MimeMessage {
    val until = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < until) {
        TestHost.smtp.receivedMessages.firstOrNull { mail -> mail.allRecipients.orEmpty().any { (it as InternetAddress).address == address } }
            ?.let { return it }
        Thread.sleep(100)
    }
    throw AssertionError("No mail to $address arrived")
}

/** Runs one sending durability job on its processor, as its chain does, and waits for it to end. */
fun sendStored() {
    val processor = TestHost.bean<DurabilityJobProcessor>("sendingDurabilityJobProcessor")
    val job = SendingDurabilityJob()
    processor.queue(job)
    val until = System.currentTimeMillis() + 30_000
    while (job.getStartedAt() == 0L || processor.currentJob === job) {
        check(System.currentTimeMillis() < until) { "The sending durability job did not run" }
        Thread.sleep(50)
    }
}
