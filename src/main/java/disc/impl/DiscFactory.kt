/*
 * Declares a singleton object whose only member is a fixed, read-only version string.
 */
package disc.impl

object DiscFactory {
    val version = "0.1-STUB"
}
