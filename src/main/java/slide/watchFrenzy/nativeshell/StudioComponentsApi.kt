package slide.watchFrenzy.nativeshell

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import slide.watchFrenzy.DevFeatures

/** Publish/fetch components for the Build screen. */
internal object StudioComponentsApi {

	/** Browse. `sort` defaults to "popular"; `mine` for just your published components. */
	suspend fun list(sort: String = "popular", mine: Boolean = false): List<StudioComponent> =
		withContext(Dispatchers.IO) {
			// Any failure, including a non-2xx response where inputStream throws, returns an empty
			// list.
			runCatching {
				val connection =
					URL("${DevFeatures.serverURL}/api/components?sort=$sort&limit=100${if (mine) "&mine=1" else ""}")
						.openConnection() as HttpURLConnection
				ShellApi.authorize(connection)
				val json = connection.inputStream.bufferedReader().use { it.readText() }
				val array = JSONArray(json)
				(0 until array.length()).map { index ->
					val o = array.getJSONObject(index)
					StudioComponent(
						id = o.getString("id"),
						name = o.optString("name", "Component"),
						thumbnail = o.optString("thumbnail_url").takeIf { it.isNotBlank() },
						bundle = o.optString("bundle_url").takeIf { it.isNotBlank() },
						slug = o.optString("slug").ifBlank { o.getString("id") },
						description = o.optString("description"),
						tags = o.optString("tags"),
					)
				}
			}.getOrElse { emptyList() }
		}

	/**
	 * Turn the layer group [group] into a Build component: materialise it as its own `.wcomponent`
	 * bundle, upload it, and register it with the server. Colour props that reference `{ucolorN}`
	 * are replaced with the doc's theme colours. Returns the new component's slug.
	 */
	suspend fun publish(
		doc: StudioDoc,
		dir: File,
		group: Int,
		name: String,
		description: String,
		tags: String,
	): String = withContext(Dispatchers.IO) {
		// This fails if the index is out of range or the layer has no id.
		val groupId = doc.layers.getOrNull(group)?.get("id") ?: error("Pick a group first")
		val ids = doc.subtree(groupId)
		// These three theme colours fill {ucolor}, {ucolor2} and {ucolor3}.
		val colors = (0..2).map { n -> themeColour(doc, n) }

		// The group first, then its descendants, with each colour slot replaced by the theme colour
		// and the group re-rooted to 0,0.
		val grouped = listOf(doc.layers[group])
		// The filter keeps document order rather than subtree order, and it excludes the group,
		// which is prepended separately.
		val subLayers = doc.layers.filter { it.get("id") in ids && it.get("id") != groupId }
		val normalised = (grouped + subLayers).mapIndexed { i, original ->
			var layer = original
				.copy(children = original.children.filterNot { it.name == "FlavorAssignments" })
				.with("linked_component_id", null)
			listOf(
				"color",
				"color2",
				"color3",
				"color4",
				"w_color",
				"o_color",
			).forEach { key ->
				layer.get(key)?.let { value ->
					layer =
						layer.with(key, value.replace("{ucolor}", colors[0]).replace("{ucolor2}", colors[1]).replace("{ucolor3}", colors[2]))
				}
			}
			// The group (first) is what gets dropped on the watch, so anchor it at the origin; the rest
			// keep their offsets from it. Clear the parent ref (a stale id from the source doc) so
			// re-parenting resolves against the component's own group.
			if (i == 0) layer = layer.with("x", "0").with("y", "0").with("parentId", null)
			layer
		}

		// Inline the sounds tapped via `tap_action:"play_sound:<id>"` on the layers as a `Sounds` library.
		val tapSoundIds = normalised.mapNotNull { layer ->
			layer.get("tap_action")?.takeIf { it.startsWith("play_sound:") }?.removePrefix("play_sound:")
		}.toSet()
		val componentSounds = getSounds(doc).filter { it.get("id") in tapSoundIds }

		// The Sounds library is included only when a tapped sound exists, and it precedes the
		// layers.
		val wxml = XNode(
			"Watch",
			listOf("build_source" to "studio", "name" to name, "description" to description, "tags" to tags, "shape" to "R", "bg_color" to "000000"),
			(if (componentSounds.isEmpty()) emptyList() else listOf(XNode("Sounds", emptyList(), componentSounds))) + normalised,
		).xml()
		val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n$wxml\n"

		// Materialise + upload, always cleaning up the temp dir.
		val out = File(dir.parentFile, "component-out-${System.currentTimeMillis()}").apply { deleteRecursively(); mkdirs() }
		try {
			// Stage the referenced assets, then render the preview and zip the bundle.
			fun copyIfMissing(src: File, dst: File) {
				// Several layers can share one asset, so a file that is already staged is not
				// copied again.
				if (src.isFile && !dst.exists()) { dst.parentFile?.mkdirs(); src.copyTo(dst) }
			}
			val imagesDir = File(dir, "images").canonicalFile
			val fontFiles = File(dir, "fonts").list().orEmpty()
			val bitmapFontFiles = File(dir, "fonts_bm").list().orEmpty()
			val audioFiles = File(dir, "audio").list().orEmpty()
			for (layer in normalised) {
				// Images, including backtick-delimited sequence frames.
				for (value in layer.attrs.map { it.second }) {
					// Sequence frames are backtick-separated, so each frame is staged on its own.
					for (frame in value.split('`')) {
						val src = File(imagesDir, frame).canonicalFile
						// Every attribute value is tried as an image path. The canonical path must
						// stay inside imagesDir, and a frame that resolves to imagesDir itself is
						// skipped. Values that are not files, such as colours or numbers, fall
						// through because copyIfMissing requires src.isFile.
						if (src.toPath().startsWith(imagesDir.toPath()) && src != imagesDir)
							copyIfMissing(src, File(File(out, "images"), src.relativeTo(imagesDir).path))
					}
				}
				// Fonts (file-backed or bm:id bitmap).
				for (key in listOfNotNull(layer.get("font"), layer.get("font2"))) {
					if (key.startsWith("bm:")) {
						val id = key.removePrefix("bm:")
						for (file in bitmapFontFiles) {
							// A bitmap font id matches its exact base name or any file prefixed
							// with the id and an underscore. For id "digits", both "digits.png"
							// and "digits_0.png" are staged.
							if (file.substringBeforeLast('.') == id || file.startsWith("${id}_"))
								copyIfMissing(File(dir, "fonts_bm/$file"), File(out, "fonts_bm/$file"))
						}
					} else {
						for (file in fontFiles)
							if (file.substringBeforeLast('.') == key) copyIfMissing(File(dir, "fonts/$file"), File(out, "fonts/$file"))
					}
				}
				// Sounds.
				layer.get("id")?.let { id ->
					for (file in audioFiles)
						// Per-layer tap sounds are named tap_<layer id> with any extension.
						if (file.substringBeforeLast('.') == "tap_$id") copyIfMissing(File(dir, "audio/$file"), File(out, "audio/$file"))
				}
			}
			for (sid in tapSoundIds)
				for (file in audioFiles)
					if (file.substringBeforeLast('.') == sid) copyIfMissing(File(dir, "audio/$file"), File(out, "audio/$file"))

			File(out, "watch.xml").writeText(xml)
			// The preview is rendered from the new XML against the source watch's assets. A null
			// result skips the preview file and its upload.
			val preview = StudioApi.snapshot(xml, dir, 400, true)
			val previewBytes = preview?.let { bitmap ->
				java.io.ByteArrayOutputStream().also {
					@Suppress("DEPRECATION")
					bitmap.compress(android.graphics.Bitmap.CompressFormat.WEBP, 90, it)
				}.toByteArray()
			}
			if (previewBytes != null) File(out, "preview.webp").writeBytes(previewBytes)

			// The id is 10 characters from a 36-character alphabet. It is generated once and
			// reused as the bundle key, the preview key, component.json and the publish request,
			// so all four must share this value.
			val componentId = (1..10).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
			File(out, "component.json").writeText(
				JSONObject()
					.put("bundle_version", 1)
					.put("component_id", componentId)
					.put("name", name)
					.put("description", description)
					.put("tags", tags)
					.put("has_script_vars", false)
					.put("layer_count", normalised.size)
					.put("font_hashes", JSONArray())
					.put("created_at", java.time.Instant.now().toString())
					.toString(2),
			)

			// The bundle and preview are uploaded before the component is registered with the
			// server.
			upload(StudioPublishApi.zip(out), "components/$componentId.wcomponent", "application/octet-stream")
			if (previewBytes != null) upload(previewBytes, "components/$componentId.webp", "image/webp")

			val connection = URL("${DevFeatures.serverURL}/api/component-publish").openConnection() as HttpURLConnection
			ShellApi.authorize(connection)
			connection.requestMethod = "POST"
			connection.doOutput = true
			connection.setRequestProperty("Content-Type", "application/json")
			connection.outputStream.use {
				it.write(
					JSONObject()
						.put("componentId", componentId)
						.put("name", name)
						.put("description", description)
						.put("tags", tags)
						.put("hasScriptVars", false)
						.put("layerCount", normalised.size)
						.toString()
						.toByteArray(Charsets.UTF_8),
				)
			}
			val code = connection.responseCode
			val result = runCatching {
				// errorStream can be null, which leaves "". JSONObject rejects that, so
				// runCatching yields an empty object.
				JSONObject((if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
			}.getOrDefault(JSONObject())
			// A slug is accepted only on exactly 200 and only when it is non-blank. Otherwise the
			// server's error text is used, or a generic message.
			result.optString("slug").takeIf { code == 200 && it.isNotBlank() }
				?: error(result.optString("error").ifBlank { "Couldn't publish the component" })
		} finally {
			out.deleteRecursively()
		}
	}

	/** Rename / re-describe / re-tag one of your published components (owner only). */
	suspend fun edit(c: StudioComponent, name: String, description: String, tags: String) =
		post("api/component/${c.slug}/edit", JSONObject().put("name", name).put("description", description).put("tags", tags))

	/** Delete one of your published components (owner only). */
	suspend fun delete(c: StudioComponent) = post("api/component/${c.slug}/delete", JSONObject())

	private suspend fun post(path: String, body: JSONObject) = withContext(Dispatchers.IO) {
		val connection = URL("${DevFeatures.serverURL}/$path").openConnection() as HttpURLConnection
		ShellApi.authorize(connection)
		connection.requestMethod = "POST"
		connection.doOutput = true
		connection.setRequestProperty("Content-Type", "application/json")
		connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
		if (connection.responseCode != 200) {
			val msg = runCatching { JSONObject(connection.errorStream.bufferedReader().use { it.readText() }).optString("error") }.getOrNull()
			error(msg?.takeIf { it.isNotBlank() } ?: "That didn't work")
		}
	}

	/** Get a presigned upload URL from the server, then PUT the bytes to it. */
	private fun upload(data: ByteArray, key: String, type: String) {
		val signUrl = URL(
			"${DevFeatures.serverURL}/api/upload/sign?file_name=${java.net.URLEncoder.encode(key, "UTF-8")}&file_type=${
				java.net.URLEncoder.encode(
					type,
					"UTF-8",
				)
			}",
		)
		val connection = signUrl.openConnection() as HttpURLConnection
		ShellApi.authorize(connection)
		val target = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("signed_request")
		// A blank signed_request means no upload target exists.
		if (target.isBlank()) error("Couldn't upload the component")

		val put = URL(target).openConnection() as HttpURLConnection
		put.requestMethod = "PUT"
		put.doOutput = true
		put.setRequestProperty("Content-Type", type)
		put.outputStream.use { it.write(data) }
		// The PUT must return exactly 200.
		if (put.responseCode != 200) error("Couldn't upload the component")
	}

	/** Download a component's bundle and return its layers, re-id'd and ready to paste into the doc. */
	suspend fun layers(c: StudioComponent, dir: File): List<XNode> = withContext(Dispatchers.IO) {
		val tmp = File(dir.parentFile, "component-${System.currentTimeMillis()}").apply { mkdirs() }
		try {
			// Without a bundle URL this fails before downloading, and tmp is still removed in
			// finally.
			val url = c.bundle ?: error("Couldn't load that component")
			java.util.zip.ZipInputStream(URL(url).openStream()).use { zip ->
				var entry = zip.nextEntry
				while (entry != null) {
					// Guard against path traversal.
					val out = File(tmp, entry.name)
					// The separator is appended so a sibling path that merely shares the prefix is
					// rejected, along with tmp itself.
					if (out.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) {
						if (entry.isDirectory) out.mkdirs()
						else {
							out.parentFile?.mkdirs()
							out.outputStream().use { zip.copyTo(it) }
						}
					}
					entry = zip.nextEntry
				}
			}
			val bundleDoc = StudioDoc.load(tmp)

			// Pull the component's non-doc assets (images, fonts, audio) into the watch's dir, skipping
			// files it already has.
			tmp.walkTopDown().filter { it.isFile }.forEach { file ->
				val rel = file.relativeTo(tmp).path
				// Bundle metadata stays out of the watch directory.
				if (rel !in setOf("watch.xml", "component.json", "preview.webp")) {
					val dest = File(dir, rel)
					// On a name clash, the watch's existing file is kept.
					if (!dest.exists()) {
						dest.parentFile?.mkdirs()
						file.copyTo(dest)
					}
				}
			}

			// Re-id every layer body so this instance is structurally its own.
			val t = System.currentTimeMillis()
			// The new id is layer_<millis>_<bundle index>. Layers without an id get no entry here
			// and end up with no id.
			val index = bundleDoc.layers.mapIndexedNotNull { i, layer -> layer.get("id")?.let { it to "layer_${t}_$i" } }.toMap()
			// Per-layer tap sounds are named after their layer id, so carry them over under the new ids.
			val bundleAudio = File(tmp, "audio").listFiles().orEmpty().filter { it.isFile }
			for ((oldId, newId) in index)
				for (file in bundleAudio)
					if (file.name.substringBeforeLast('.') == "tap_$oldId")
						// The extension is kept across the rename. For example, tap_abc.mp3 with
						// new id layer_1700_4 becomes tap_layer_1700_4.mp3. Overwrite is allowed
						// because the new ids are fresh.
						file.copyTo(File(dir, "audio/tap_$newId${file.name.removePrefix("tap_$oldId")}"), overwrite = true)
			// Record the install (best-effort; failures are ignored).
			runCatching {
				val log = java.net.URL("${DevFeatures.serverURL}/api/component-events").openConnection() as HttpURLConnection
				log.requestMethod = "POST"
				log.doOutput = true
				log.setRequestProperty("Content-Type", "application/json")
				log.outputStream.use {
					it.write(
						JSONObject()
							.put("component_id", c.id)
							.put("event_type", "install")
							.toString()
							.toByteArray(Charsets.UTF_8),
					)
				}
				// Reading responseCode sends the request. The result is ignored.
				log.responseCode
			}
			bundleDoc.layers.map { layer ->
				val newId = layer.get("id")?.let { index[it] }
				layer
					.with("id", newId)
					// A bundled layer is a fresh copy, not linked back to the gallery component, and its
					// parent belongs to the source doc's id space, so re-parent within the component only.
					.with("linked_component_id", null)
					.let { withParent ->
						val oldParent = withParent.get("parentId")
						// A parent outside the component's own ids means the layer is top-level.
						if (oldParent != null && oldParent in index) withParent.with("parentId", index[oldParent])
						else withParent.with("parentId", null).with("x", "0").with("y", "0") // keep a top-level piece at the watch's origin
					}
			}
		} finally {
			tmp.deleteRecursively()
		}
	}
}
