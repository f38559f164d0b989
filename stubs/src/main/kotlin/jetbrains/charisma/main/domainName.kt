// Stand-in for the host application's store name (jetbrains.charisma.main): a system property with a plain default.
package jetbrains.charisma.main

val domainName: String
    get() = System.getProperty("store.name", "notifications")
