/*
 * Holds one process-wide path, null until set and lost when the process ends.
 */
package database

/** Where the Flutter side keeps its database file, as it last told the native side. */
object NativeDatabase {
    var dbPath: String? = null
}
