/*
 * Reads a backup from the given URI and restores it unless null.
 */
package bh.prayerclocks

import android.content.Context
import android.net.Uri

internal suspend fun readBackupUriAndRestore(
    restore: (String) -> Unit,
    context: Context,
    uri: Uri
) { SettingsBackup.readUri(context, uri)?.let(restore) }
