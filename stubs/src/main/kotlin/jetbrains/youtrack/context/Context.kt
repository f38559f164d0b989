// Stand-in for the host application's evaluation context (jetbrains.youtrack.context): a plain holder the search parser is given.
package jetbrains.youtrack.context

class Context
