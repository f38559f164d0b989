// Stand-in for the host application's parsed command list (jetbrains.youtrack.api.commands), as templates read it.
package jetbrains.youtrack.api.commands

interface ICommandExecutor {
    val presentation: String?
}

interface ICommand {
    val isError: Boolean
    val commandExecutor: ICommandExecutor?
    val text: String?
}

interface ICommandList {
    val text: String
    val commands: List<ICommand>
}
