package slide.watchFrenzy

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Migrates legacy watches from the old format
 * (XML in `externalFilesDir/watches/<id>.xml`)
 * to the new .watch zip format in `context.filesDir/studio/watches/`.
 *
 * - One-time migration: {@link #migrateIfNeeded(Context)} indexes the legacy watches.
 * - On demand: {@link #buildWatchIfNeeded(Context, String)} builds the .watch zip
 * for a single watch when none exists yet.
 */
object LegacyMigrator {

	private const val TAG = "LegacyMigrator"

	/**
	 * If the studio migration flag doesn't exist, read all legacy XMLs,
	 * insert index entries, and copy preview JPGs. Does NOT build .watch
	 * zips - those are built on demand via {@link #buildWatchIfNeeded}.
	 */
	fun migrateIfNeeded(context: Context) {
		val legacyRoot = context.getExternalFilesDir("") ?: return
		val studioDir = File(context.filesDir, "studio")
		val flagFile = File(studioDir, ".migrated")

		if (flagFile.exists()) {
			Log.d(TAG, "Already migrated, skipping")
			return
		}

		// collect legacy XMLs
		val wdir = File(legacyRoot, "watches")
		// A missing or unreadable watches directory gives null, which is treated like an empty
		// one, so the flag is still written and the scan never repeats.
		val xmlFiles = wdir.listFiles()?.filter { it.extension == "xml" } ?: emptyList()
		if (xmlFiles.isEmpty()) {
			Log.d(TAG, "No legacy watch XMLs found")
			flagFile.parentFile?.mkdirs()
			flagFile.createNewFile()
			return
		}

		Log.d(TAG, "Starting migration: ${xmlFiles.size} watches found")
		val startTime = System.currentTimeMillis()

		// ensure dirs
		for (sub in listOf("watches", "previews", "metadata")) {
			File(studioDir, sub).mkdirs()
		}

		val db = StudioStorage(context)
		db.init()
		var migrated = 0

		for (xmlFile in xmlFiles) {
			val idLegacy = xmlFile.nameWithoutExtension
			val xmlStr = xmlFile.readText()
			// Only the first name="..." match in the raw text is used, and the file is not
			// decrypted first, so a marked file falls back to "My Watch" unless its header line
			// holds the attribute.
			val name = parseAttribute(xmlStr, "name") ?: "My Watch"
			// lastModified is in milliseconds, so dividing by 1000 stores whole seconds, e.g.
			// 1700000000123 becomes 1700000000.
			val lastModified = xmlFile.lastModified() / 1000

			// copy preview
			val prevSrc = File(legacyRoot, "preview_small/${idLegacy}.jpg")
			val prevDst = File(studioDir, "previews/${idLegacy}.jpg")
			if (prevSrc.exists()) {
				prevSrc.copyTo(prevDst, overwrite = true)
			}

			db.insertLegacyWatch(idLegacy, name, lastModified)
			migrated++
			Log.d(TAG, "Indexed: $idLegacy ($name)")
		}

		// write migration flag
		flagFile.createNewFile()

		val elapsed = System.currentTimeMillis() - startTime
		Log.d(TAG, "Migration done: indexed $migrated/${xmlFiles.size} watches in ${elapsed}ms")
		val prevCount = File(studioDir, "previews").listFiles()?.size ?: 0
		Log.d(TAG, "  Previews: $prevCount files")
		Log.d(TAG, "  .watch zips will be built on demand")
	}

	/**
	 * Build a .watch zip for a single legacy watch on demand.
	 * Returns true if the .watch exists after the call (new or already existed).
	 */
	fun buildWatchIfNeeded(context: Context, watchId: String): Boolean {
		val studioDir = File(context.filesDir, "studio")
		val watchFile = File(studioDir, "watches/${watchId}.watch")

		// already exists?
		if (watchFile.exists()) return true

		// look for legacy XML
		val legacyRoot = context.getExternalFilesDir("") ?: return false
		val xmlFile = File(legacyRoot, "watches/${watchId}.xml")
		if (!xmlFile.exists()) {
			Log.d(TAG, "buildWatchIfNeeded: no legacy XML for $watchId")
			return false
		}

		Log.d(TAG, "buildWatchIfNeeded: building .watch for $watchId")
		val startTime = System.currentTimeMillis()

		// read and decrypt
		val rawXml = xmlFile.readText()
		val xmlContent = decryptBytesXml(rawXml)

		// parse assets from XML
		val assets = parseAssets(xmlContent, watchId, legacyRoot)

		// build .watch zip
		watchFile.parentFile?.mkdirs()
		val ok = buildWatchZip(watchId, xmlContent, assets, watchFile, legacyRoot)

		val elapsed = System.currentTimeMillis() - startTime
		if (ok) {
			Log.d(TAG, "buildWatchIfNeeded: built $watchId (${watchFile.length()} bytes, ${assets.count} assets) in ${elapsed}ms")
		} else {
			Log.e(TAG, "buildWatchIfNeeded: FAILED for $watchId after ${elapsed}ms")
		}
		return ok
	}

	// ── font discovery ──────────────────────────────────────────

	/**
	 * List legacy font files in the old external storage fonts directory.
	 * Returns file names without extensions.
	 */
	fun listLegacyFonts(context: Context): List<String> {
		val fontsDir = File(context.getExternalFilesDir(""), "fonts")
		return fontsDir.listFiles { f ->
			f.isFile && f.extension.lowercase() in listOf("ttf", "otf")
		}?.map { it.nameWithoutExtension } ?: emptyList()
	}

	/** Read a legacy font file from external storage and return its base64-encoded content. */
	fun readLegacyFont(context: Context, name: String): String? {
		val fontsDir = File(context.getExternalFilesDir(""), "fonts")
		// try .ttf, .otf, .TTF, .OTF
		val extensions = listOf("ttf", "otf", "TTF", "OTF")
		for (ext in extensions) {
			val fontFile = File(fontsDir, "$name.$ext")
			if (fontFile.exists()) {
				val bytes = fontFile.readBytes()
				return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
			}
		}
		return null
	}

	// ── byte-transmission decryption ──

	private fun decryptBytesXml(xmlString: String): String {
		// Files without the marker are returned as they are, so plain XML and marked XML share one
		// read path.
		if (!xmlString.contains("b-y-t-e-s")) return xmlString

		val firstNewline = xmlString.indexOf('\n')
		if (firstNewline == -1) return xmlString

		val header = xmlString.substring(0, firstNewline + 1)
		// The payload starts 9 characters past the newline that ends the header; those characters
		// are skipped and only the header line is kept in the result.
		val base64Source = xmlString.substring(firstNewline + 10)

		val decoderSb = StringBuilder(base64Source.length)
		for (c in base64Source) {
			// Each character found in MODIFIED_CHARS is replaced by the one at the same index in
			// STANDARD_CHARS; characters in neither table, such as newlines or '=', pass through
			// unchanged.
			val index = MODIFIED_CHARS.indexOf(c)
			decoderSb.append(if (index >= 0) STANDARD_CHARS[index] else c)
		}

		val bytes = Base64.decode(decoderSb.toString(), Base64.DEFAULT)
		return header + String(bytes, Charsets.UTF_8)
	}

	private const val MODIFIED_CHARS = "ABCgEFGHIJK4MNOPQRSTUVWXYZabcdefDhijklmnopqrstuvwxyz0123L56789+/"
	private const val STANDARD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

	// ── XML parsing ──

	private fun parseAttribute(xml: String, attr: String): String? {
		val pattern = Regex("""$attr="([^"]*)"""")
		return pattern.find(xml)?.groupValues?.get(1)
	}

	data class WatchAssets(
		val images: MutableSet<String> = mutableSetOf(),
		val fonts: MutableSet<String> = mutableSetOf(),
		val fontsBm: MutableSet<String> = mutableSetOf(),
		var hasScript: Boolean = false,
	) {
		/**
		 * The script counts as one asset, e.g. 3 images, 1 font, 0 bitmap fonts and a script give
		 * 5.
		 */
		val count get() = images.size + fonts.size + fontsBm.size + if (hasScript) 1 else 0
	}

	private fun parseAssets(xmlContent: String, idLegacy: String, legacyRoot: File): WatchAssets {
		val assets = WatchAssets()

		val pathPattern = Regex("""\bpath="([^"]+)"""")
		for (match in pathPattern.findAll(xmlContent)) {
			// A path attribute may list several images separated by backticks; each part becomes
			// its own entry.
			for (p in match.groupValues[1].split("`")) {
				assets.images.add(p)
			}
		}

		val fontPattern = Regex("""\bfont="([^"]+)"""")
		for (match in fontPattern.findAll(xmlContent)) {
			assets.fonts.add(match.groupValues[1])
		}

		val animPattern = Regex("""\banim_(in|out)="([^"]+)"""")
		for (match in animPattern.findAll(xmlContent)) {
			val anim = match.groupValues[2]
			if (anim.isNotEmpty() && anim != "None") {
				// An animation name counts as a bitmap font only if its .fnt exists, and as an
				// image only if a matching .jpg exists; it may be both.
				if (File(legacyRoot, "fonts_bm/${anim}.fnt").exists()) {
					assets.fontsBm.add(anim)
				}
				if (File(legacyRoot, "images/${anim}.jpg").exists()) {
					assets.images.add("${anim}.jpg")
				}
			}
		}

		assets.hasScript = File(legacyRoot, "scripts/${idLegacy}.txt").exists()
		return assets
	}

	// ── .watch zip creation ──

	private fun buildWatchZip(
		idLegacy: String,
		xmlContent: String,
		assets: WatchAssets,
		outFile: File,
		legacyRoot: File,
	): Boolean {
		return try {
			// Any exception while writing deletes the partial file, so a later call never sees a
			// truncated .watch and returns true for it.
			ZipOutputStream(FileOutputStream(outFile)).use { zos ->
				zos.putNextEntry(ZipEntry("watch.xml"))
				zos.write(xmlContent.toByteArray(Charsets.UTF_8))
				zos.closeEntry()

				addFileToZip(zos, File(legacyRoot, "preview_small/${idLegacy}.jpg"), "preview.jpg")

				for (img in assets.images) {
					val f = File(legacyRoot, "images/$img")
					if (f.exists()) addFileToZip(zos, f, "images/$img")
				}

				for (font in assets.fonts) {
					// Only the .ttf spelling is packed here, while readLegacyFont also accepts
					// .otf and upper-case extensions.
					val f = File(legacyRoot, "fonts/$font.ttf")
					if (f.exists()) addFileToZip(zos, f, "fonts/$font.ttf")
				}

				for (bm in assets.fontsBm) {
					// The .fnt and .png are added independently; a missing .png is skipped
					// silently by addFileToZip.
					addFileToZip(zos, File(legacyRoot, "fonts_bm/$bm.fnt"), "fonts_bm/$bm.fnt")
					addFileToZip(zos, File(legacyRoot, "fonts_bm/$bm.png"), "fonts_bm/$bm.png")
				}

				if (assets.hasScript) {
					addFileToZip(zos, File(legacyRoot, "scripts/${idLegacy}.txt"), "scripts/script.txt")
				}
			}
			true
		} catch (e: Exception) {
			Log.e(TAG, "Failed to build zip for $idLegacy", e)
			outFile.delete()
			false
		}
	}

	private fun addFileToZip(zos: ZipOutputStream, file: File, entryName: String) {
		// Missing files are skipped rather than failing the whole zip, which keeps optional assets
		// optional.
		if (!file.exists()) return
		zos.putNextEntry(ZipEntry(entryName))
		file.inputStream().use { it.copyTo(zos) }
		zos.closeEntry()
	}
}
