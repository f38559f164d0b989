/*
 * Exposes a command list to templates as its text plus the commands that did not run, each wrapped
 * with its error flag and a display string.
 */
package jetbrains.youtrack.notifications.model

import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandList

class CommandListAdapter(private val list: ICommandList) {

    val text: String
        get() = list.text

    class CommandAdapter(private val command: ICommand) {

        val isError: Boolean
            get() = command.isError

        /**
         * Uses the executor's presentation when an executor exists, otherwise the raw command
         * text. A null in either case becomes an empty string.
         */
        val presentation: String
            get() = if (command.commandExecutor != null) command.commandExecutor!!.presentation ?: "" else command.text ?: ""

        override fun toString() = presentation
    }

    /**
     * Keeps commands that have no executor or are errors; each read builds a new iterator.
     */
    val badCommands: Iterator<CommandAdapter>
        get() = list.commands.filter { it.commandExecutor == null || it.isError }.map(::CommandAdapter).iterator()
}
