/*
 * Restores the saved settings backup text; a null read skips restoring.
 */
package bh.prayerclocks

import android.content.Context

internal suspend fun readBackupAndRestore(
    restore: (String) -> Unit,
    context: Context
) { SettingsBackup.read(context)?.let(restore) }
