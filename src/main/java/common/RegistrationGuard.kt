package common

/**
 * Set while a push token hand-over to the page is under way, so a second one doesn't start.
 */
object RegistrationGuard {
    @Volatile
    var inProgress = false
}
