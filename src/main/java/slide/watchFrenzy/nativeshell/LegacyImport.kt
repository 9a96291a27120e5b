/*
 * Copies settings, unlocks, fonts, recent searches and recent colours left by an earlier WebView
 * build into native storage. start republishes the current zones and unit on every launch. If the
 * import has not yet run, it loads a blank page in a hidden WebView, injects SCRIPT, and waits for
 * the JSON that the script passes back through the WMLegacyImport bridge. importLegacy then merges
 * that JSON into SharedPreferences, BattleUnlocks and the studio-fonts directory on the IO
 * dispatcher. The done flag is set once a read completes, so only a timeout leads to another
 * attempt on the next start.
 */
package slide.watchFrenzy.nativeshell

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import slide.watchFrenzy.DevFeatures
import slide.watchFrenzy.PhoneDataPublisher

/**
 * Migration of settings from the previous WebView build's localStorage/IndexedDB into
 * native storage.
 *
 * It only ever *fills* keys that aren't set yet, so anything the user has since chosen
 * natively is never overwritten.
 */
object LegacyImport {
  private const val TAG = "LegacyImport"
  /**
   * Kept in the "watchmaker" preferences. It is set even when importLegacy throws, so malformed
   * data is not retried unless the intent extra forces a re-run.
   */
  private const val DONE_KEY = "legacy_import_v1_done"

  fun start(activity: ComponentActivity) {
    val app = activity.applicationContext
    // Republish timezone/unit on every start.
    publishSettings(app)
    val prefs = app.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
    // Runs once, unless the wm_legacy_import extra asks for a re-run.
    if (!activity.intent.getBooleanExtra("wm_legacy_import", false) &&
      prefs.getBoolean(DONE_KEY, false)
    )
      return
    activity.lifecycleScope.launch {
      // On timeout the read is cancelled and its finally block destroys the WebView. The flag
      // stays unset, so the next start tries again.
      val json = withTimeoutOrNull(20_000) { read(activity) } ?: run {
        Log.d(TAG, "timed out; retrying next start")
        return@launch
      }
      val summary =
        withContext(Dispatchers.IO) {
          // If the JSON is malformed, JSONObject throws and the summary becomes "failed: …". The
          // script's own error path sends '{}', which parses cleanly but imports nothing.
          runCatching { importLegacy(app, JSONObject(json)) }
            .getOrElse { "failed: ${it.message}" }
        }
      prefs.edit().putBoolean(DONE_KEY, true).apply()
      Log.d(TAG, summary)
    }
  }

  /** Push the current zones + unit to the watch (best-effort, off-thread). */
  private fun publishSettings(app: Context) {
    // Indices 0, 1 and 2 are passed to the publisher positionally as the three zones.
    val zones = (0..2).map { ShellSettings.timezone(app, it) }
    val unit = ShellSettings.temperatureUnit(app)
    // This scope is not tied to the activity lifecycle. Each publish has its own runCatching, so a
    // failed timezone push does not skip the unit push.
    CoroutineScope(Dispatchers.IO).launch {
      runCatching { PhoneDataPublisher.publishTimezones(app, zones[0], zones[1], zones[2]) }
      runCatching { PhoneDataPublisher.publishTemperatureUnit(app, unit) }
    }
  }

  /**
   * SCRIPT embeds this list as a JavaScript array literal, so only these localStorage keys are
   * read; wm_setup_meter_v1 is where the unlocks come from.
   */
  private val LS_KEYS = ShellSettings.TZ_KEYS + listOf(
    "watchmaker-preview-hour-format", "watchmaker-preview-temp-unit", "wm_setup_meter_v1",
    // Recent searches and the editor's recent colours.
    "recentSearches", "lorriza_recent_colors",
    // Fallback source for fonts whose IndexedDB blob is missing.
    "customFonts",
  )

  /**
   * Reads the legacy localStorage keys, the IndexedDB fonts and the still-active unlocks,
   * and reports them as JSON through WMLegacyImport.done.
   */
  private val SCRIPT =
    """
        (async () => {
          const ls = {};
          try { for (const k of ${JSONArray(LS_KEYS)}) ls[k] = localStorage.getItem(k); } catch (e) {}
          const toUrl = b => new Promise(r => { const f = new FileReader(); f.onload = () => r(f.result); f.onerror = () => r(null); f.readAsDataURL(b); });
          let fonts = [];
          try {
            fonts = await new Promise(res => {
              const r = indexedDB.open('lorriza-fonts');
              r.onupgradeneeded = () => r.transaction.abort(); // missing: don't create it
              r.onerror = () => res([]);
              r.onsuccess = () => {
                const db = r.result;
                if (!db.objectStoreNames.contains('customFonts')) { db.close(); return res([]); }
                const q = db.transaction('customFonts', 'readonly').objectStore('customFonts').getAll();
                q.onerror = () => { db.close(); res([]); };
                q.onsuccess = async () => {
                  const out = [];
                  for (const f of q.result || []) if (f && f.name && f.blob) { const d = await toUrl(f.blob); if (d) out.push({ name: f.name, data: d }); }
                  db.close(); res(out);
                };
              };
            });
          } catch (e) {}
          try {
            for (const f of JSON.parse(ls.customFonts || '[]'))
              if (f && f.name && f.dataUrl && !fonts.some(x => x.name === f.name)) fonts.push({ name: f.name, data: f.dataUrl });
          } catch (e) {}
          delete ls.customFonts;
          let unlocks = [];
          try {
            unlocks = (JSON.parse(ls.wm_setup_meter_v1 || '{}').unlocks || [])
              .filter(u => u && u.itemId && (!u.expiresAt || Date.parse(u.expiresAt) > Date.now())).map(u => String(u.itemId));
          } catch (e) {}
          return JSON.stringify({ ls, fonts, unlocks });
        })().then(j => WMLegacyImport.done(j), () => WMLegacyImport.done('{}'));
    """
      .trimIndent()

  /** Runs [SCRIPT] in a headless WebView and returns the JSON it reports. */
  private suspend fun read(activity: ComponentActivity): String {
    // Only the first done call completes the deferred; any later calls are ignored.
    val result = CompletableDeferred<String>()
    val web = WebView(activity)
    try {
      web.settings.javaScriptEnabled = true
      web.settings.domStorageEnabled = true
      web.addJavascriptInterface(
        object {
          @JavascriptInterface fun done(json: String) { result.complete(json) }
        },
        "WMLegacyImport",
      )
      web.webViewClient =
        object : WebViewClient() {
          // The script is injected after the page loads, so localStorage and IndexedDB resolve
          // against the base URL's origin.
          override fun onPageFinished(view: WebView, url: String?) {
            view.evaluateJavascript(SCRIPT, null)
          }
        }
      // Blank page on the server origin, so the legacy build's storage is reachable.
      web.loadDataWithBaseURL(DevFeatures.serverURL + "/", "<html></html>", "text/html", "utf-8", null)
      // This suspends until done is called and has no timeout of its own; the withTimeoutOrNull in
      // start bounds the wait.
      return result.await()
    } finally {
      // Runs on normal return and on cancellation alike, so the hidden WebView never outlives the
      // read.
      web.destroy()
    }
  }

  /** Imports the already-read legacy data. Returns a one-line summary. */
  private fun importLegacy(app: Context, json: JSONObject): String {
    val ls = json.optJSONObject("ls") ?: JSONObject()
    val prefs = app.getSharedPreferences("watchmaker", Context.MODE_PRIVATE)
    val editor = prefs.edit()
    var imported = 0
    // Adds to the settings counter only when a value exists and the key is still absent from the
    // preferences.
    fun fill(key: String, value: String?) {
      if (value != null && !prefs.contains(key)) {
        editor.putString(key, value)
        imported++
      }
    }
    // For a JSON null, org.json's optString returns the text "null", hence the isNull check; a
    // missing key yields "", which isEmpty rejects. For example, {"k": null} gives null here, not
    // "null".
    fun str(key: String): String? = ls.optString(key).takeUnless { ls.isNull(key) || it.isEmpty() }
    for (key in ShellSettings.TZ_KEYS) fill(key, str(key))
    // Only "12h" or "24h" pass; any other value becomes null, which fill skips.
    str("watchmaker-preview-hour-format")?.let { fill("watchmaker-preview-hour-format", it.takeIf { h -> h == "12h" || h == "24h" }) }
    // The legacy temp-unit value is stored under temperature_unit, and only "C" or "F" pass.
    str("watchmaker-preview-temp-unit")?.let { fill("temperature_unit", it.takeIf { u -> u == "C" || u == "F" }) }
    // apply updates the in-memory preferences at once, so ShellSettings.apply and publishSettings
    // below read the imported values.
    editor.apply()
    // start already published the pre-import values, so a second publish is only needed when
    // something changed.
    if (imported > 0) {
      ShellSettings.apply(app)
      // Push the just-imported zones/unit.
      publishSettings(app)
    }

    val unlocks = json.optJSONArray("unlocks") ?: JSONArray()
    var unlockCount = 0
    for (i in 0 until unlocks.length()) {
      // Empty ids are skipped. The has check keeps unlockCount to newly granted items.
      val itemId = unlocks.optString(i).takeIf { it.isNotEmpty() } ?: continue
      if (!BattleUnlocks.has(app, itemId)) {
        BattleUnlocks.grant(app, itemId)
        unlockCount++
      }
    }

    // Fonts are written to studio-fonts as <name>.ttf; existing files win.
    val fontDrop = File(app.filesDir, "studio-fonts").apply { mkdirs() }
    val fonts = json.optJSONArray("fonts") ?: JSONArray()
    var fontCount = 0
    // Each font has its own runCatching, so a missing field or bad Base64 drops only that entry,
    // with no log.
    for (i in 0 until fonts.length()) runCatching {
      val font = fonts.getJSONObject(i)
      // Path separators and colons can't appear in the file name.
      val name = font.getString("name").replace(Regex("[/\\\\:]"), "_").trim()
      val file = File(fontDrop, "$name.ttf")
      if (name.isEmpty() || file.exists()) return@runCatching
      // substringAfter drops the "data:…;base64," prefix; if there is no comma, the whole string
      // is decoded.
      val bytes = Base64.decode(font.getString("data").substringAfter(","), Base64.DEFAULT)
      // WOFF/WOFF2 files are skipped.
      val head = String(bytes.copyOf(4), Charsets.ISO_8859_1)
      if (head == "wOFF" || head == "wOF2") return@runCatching
      // Every other format is saved with a .ttf extension as is.
      file.writeBytes(bytes)
      fontCount++
    }

    // Recent searches: existing first, then legacy newest-first; case-insensitive
    // dedupe, capped at 10.
    var searchCount = 0
    // Any parse failure here, in stored or legacy data, abandons the whole search merge and leaves
    // searchCount at 0.
    runCatching {
      val homePrefs = app.getSharedPreferences("shell_search", Context.MODE_PRIVATE)
      val typed = JSONArray(homePrefs.getString("recent", "[]"))
      // Every stored entry must have a "query" string, or getString throws.
      val existing = (0 until typed.length()).map { typed.getJSONObject(it).getString("query") }
      val imported =
        (str("recentSearches") ?: "[]")
          .let(::JSONArray)
          .let { legacy -> (0 until legacy.length()).mapNotNull { legacy.optJSONObject(it) } }
          .sortedByDescending { it.optLong("timestamp") }
          .map { it.optString("query").trim() }
          .filter { it.isNotEmpty() }
      val merged =
        (existing + imported)
          .fold(emptyList<String>()) { acc, q -> if (acc.none { it.equals(q, true) }) acc + q else acc }
          .take(10)
      // This is positive only when the merged list grew beyond the stored one; otherwise nothing
      // is written.
      searchCount = merged.size - existing.size
      if (searchCount > 0) {
        // Every entry, existing ones included, is rewritten with this single timestamp.
        val stamp = System.currentTimeMillis()
        val out = JSONArray()
        for (q in merged) out.put(JSONObject().put("query", q).put("timestamp", stamp))
        homePrefs.edit().putString("recent", out.toString()).apply()
      }
    }

    // Recent colours as six-digit lowercase hex, existing first, deduplicated, capped at 4.
    var colourCount = 0
    runCatching {
      val editorPrefs = app.getSharedPreferences("editor", Context.MODE_PRIVATE)
      // Stored entries are comma-separated, and only those of length 6 are kept.
      val existing =
        editorPrefs.getString("recent_colours", null)?.split(",")?.filter { it.length == 6 }
          ?: emptyList()
      val imported =
        (str("lorriza_recent_colors") ?: "[]").let(::JSONArray).let { a ->
          (0 until a.length()).map { a.optString(it).removePrefix("#").lowercase(Locale.ROOT) }
        }.filter { it.length == 6 && it.toLongOrNull(16) != null }
      // distinct is case-sensitive, and stored entries are not lowercased here.
      val merged = (existing + imported).distinct().take(4)
      colourCount = merged.size - existing.size
      if (colourCount > 0)
        editorPrefs.edit().putString("recent_colours", merged.joinToString(",")).apply()
    }
    // Here $imported is the settings counter from fill, not the local imported lists inside the
    // runCatching blocks.
    return "imported settings=$imported unlocks=$unlockCount fonts=$fontCount searches=$searchCount colours=$colourCount"
  }
}
