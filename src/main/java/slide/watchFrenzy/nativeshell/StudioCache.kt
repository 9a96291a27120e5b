package slide.watchFrenzy.nativeshell

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject
import java.io.File

/** Метадата + файлы в cacheDir. Удаляем предыдущую версию при сохранении новой. */
object StudioCache {
  private fun root(cache: File): File = File(cache, "studio-watches").also { it.mkdirs() }
  /**
   * A missing or unreadable index.json counts as an empty index.
   */
  private fun index(cache: File): JSONObject = runCatching {
    JSONObject(File(root(cache), "index.json").readText())
  }.getOrDefault(JSONObject())

  /**
   * Drafts with a publishedId share one cache entry under that id.
   */
  private fun key(d: StudioDraft): String = d.publishedId ?: d.id

  /** Возвращает (итоговый draftId, файл). Версии равны → из кэша, иначе качаем. */
  fun watch(context: Context, d: StudioDraft): Pair<String, File> {
    val cache = context.cacheDir
    val hit = synchronized(this) {
      index(cache).optJSONObject(key(d))
    }
    val file = hit?.optString("file")?.let { File(root(cache), it) }
    // A hit needs a matching version and an existing file. Otherwise the watch is downloaded
    // again.
    if (hit != null && hit.optInt("version") == d.versionNo && file != null && file.exists())
      return hit.getString("draftId") to file
    // Качаем во временный файл без глобального лока; запись в кэш делает store() под локом.
    val tmp = File(cache, "dl-${System.nanoTime()}.watch")
    return try {
      val targetDraftId = StudioApi.download(key(d), tmp)
      val stored = store(cache, tmp.readBytes(), key(d), targetDraftId, d.versionNo)
        ?: tmp.copyTo(File(cache, "dl-keep-${System.nanoTime()}.watch"))
      targetDraftId to stored
    } finally {
      // The temporary file is removed on every path, including a failed download.
      tmp.delete()
    }
  }

  /** Учёт скачанных часов под глобальным локом: уборка старой версии + запись index.json. */
  fun store(cache: File, bytes: ByteArray, key: String, draftId: String, version: Int): File? {
    synchronized(this) {
      // For example, draftId "abc" and version 3 give "abc-v3.watch".
      val newName = "$draftId-v$version.watch"
      val index = index(cache)
      // Удаляем предыдущую версию.
      val oldFile = index.optJSONObject(key)?.optString("file")
      // The old file is removed only when its name differs, so rewriting the same name does not
      // delete the new file.
      if (oldFile != null && oldFile != newName) File(root(cache), oldFile).delete()
      val newFile = File(root(cache), newName)
      val stored = runCatching { newFile.writeBytes(bytes); true }.getOrDefault(false)
      if (stored) {
        index.put(key, JSONObject().put("draftId", draftId).put("version", version).put("file", newName))
        File(root(cache), "index.json").writeText(index.toString())
        return newFile
      }
      return null
    }
  }

  /** Прогрев: докачать часы, кроме шаблонов. Параллельно, но с лимитом. */
  suspend fun prefetch(context: Context, list: List<StudioDraft>) = coroutineScope {
    val sem = Semaphore(3)  // не больше 3 загрузок одновременно
    list.filter { it.template == null }.map { item ->
      launch(Dispatchers.IO) {
        // runCatching keeps one failed download from cancelling the other downloads in this
        // coroutineScope.
        sem.withPermit { runCatching { watch(context, item) } }
      }
    }.forEach { it.join() }
  }
}
