/*
 * Keeps a SQLite table of watches (id, name, last-modified seconds and a legacy flag of 1 or 0)
 * beside their .watch files under the studio folder. Each method opens the database anew and
 * closes it through use, so no connection is held between calls. getWatches, save and delete run
 * init first so the table exists, but insertLegacyWatch does not, so the table must already have
 * been made by one of those. Rows are keyed by id, and a second insert of the same id replaces the
 * whole row.
 */
package slide.watchFrenzy

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The studio's local index of watches (`filesDir/studio/studio.db`) and their .watch files in
 * `filesDir/studio/watches/`.
 */
class StudioStorage(private val context: Context) {

    data class Watch(val id: String, val name: String, val lastModified: Long)

    private val dir = File(context.filesDir, "studio")

    /**
     * The folder is made first because the database file can't be created in a folder that does
     * not exist.
     */
    private fun db(): SQLiteDatabase {
        dir.mkdirs()
        return SQLiteDatabase.openOrCreateDatabase(File(dir, "studio.db"), null)
    }

    /**
     * IF NOT EXISTS lets init run before every call without harm.
     */
    fun init() {
        db().use { it.execSQL("CREATE TABLE IF NOT EXISTS watches (id TEXT PRIMARY KEY, name TEXT, last_modified INTEGER, legacy INTEGER)") }
    }

    /** Newest first. */
    fun getWatches(): List<Watch> {
        init()
        // The sequence ends at the first null, which is when moveToNext runs out of rows, so an
        // empty table gives an empty list.
        return db().use { db ->
            db.rawQuery("SELECT id, name, last_modified FROM watches ORDER BY last_modified DESC", null).use { c ->
                generateSequence { if (c.moveToNext()) Watch(c.getString(0), c.getString(1), c.getLong(2)) else null }.toList()
            }
        }
    }

    /**
     * This only builds the path; the file need not exist.
     */
    fun getWatchFile(id: String) = File(dir, "watches/$id.watch")

    /**
     * A legacy save of an existing id overwrites its name and time and sets legacy to 1.
     */
    fun insertLegacyWatch(id: String, name: String, lastModifiedSec: Long) {
        db().use {
            it.insertWithOnConflict("watches", null, ContentValues().apply {
                put("id", id); put("name", name); put("last_modified", lastModifiedSec); put("legacy", 1)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /** Adds or renames the watch [id] (its file is [getWatchFile]). */
    fun save(id: String, name: String, lastModifiedSec: Long) {
        init()
        db().use {
            it.insertWithOnConflict("watches", null, ContentValues().apply {
                put("id", id); put("name", name); put("last_modified", lastModifiedSec); put("legacy", 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * The row, the .watch file and the preview under previews are each removed; a missing file is
     * skipped without error.
     */
    fun delete(id: String) {
        init()
        db().use { it.delete("watches", "id = ?", arrayOf(id)) }
        getWatchFile(id).delete()
        File(dir, "previews/$id.jpg").delete()
    }
}
