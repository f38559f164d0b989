// Stand-in for the host application's REST parameter marker (jetbrains.youtrack.rest): a resource reading its parameters from the request itself.
package jetbrains.youtrack.rest

interface RestParametersExtractor
