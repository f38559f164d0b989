// Stand-in for the host application's user action job processor (jetbrains.charisma.persistence.customfields): one shared processor, started on first use.
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.core.execution.JobProcessor

private val processor: JobProcessor by lazy { JobProcessor("user actions").apply { start() } }

fun getUserActionJobProcessor(): JobProcessor = processor
