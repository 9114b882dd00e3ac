/*
 * Checks a remote JSON manifest for a newer build of this same app, downloads either the full APK
 * or a zstd patch through DownloadManager, and hands back an install Intent. When a patch is used,
 * it rebuilds the APK on a background thread, using the installed APK as the dictionary. Every
 * public entry point calls guard() first, and most end by returning status(). status() is also
 * where a finished full download gets verified and where a finished patch download starts being
 * applied. Persistent state lives in SharedPreferences and in files under the external files
 * directory. The patch-apply state lives in volatile fields shared with the single executor.
 */
package com.telvidor.updater

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import com.github.luben.zstd.ZstdDictDecompress
import com.github.luben.zstd.ZstdDirectBufferDecompressingStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public method throws "unsupported" unless the context's package is PACKAGE and its
 * manifest metadata sets ENABLED to true.
 */
class DomesticApkUpdater(private val context: Context) {
  /**
   * Holds the candidate manifest, the selected patch, the download id, both rollout buckets, the
   * event log and the cached installed hash; every write uses commit so the value is on disk
   * before the next step runs.
   */
  private val prefs = context.getSharedPreferences("domestic-apk-update", Context.MODE_PRIVATE)
  private val downloads = context.getSystemService(DownloadManager::class.java)
  private val pm: PackageManager get() = context.packageManager
  /**
   * A single thread means at most one patch application runs at a time; startApply also refuses to
   * submit while one is running or finished.
   */
  private val applyExecutor = Executors.newSingleThreadExecutor()
  /**
   * One of the APPLY_* constants; it is written on the executor thread and read by status(), and
   * clearDownload resets it to APPLY_IDLE.
   */
  @Volatile private var applyState = APPLY_IDLE
  /**
   * Counts bytes written to tempFile; it is reported by status() and also stops the write loop in
   * applyPatch.
   */
  @Volatile private var applyProgress = 0L
  /**
   * Download id, length and modification time of the last full APK that passed verify, so status()
   * rehashes only when the file changes.
   */
  private var verifiedKey: String? = null

  private fun installed(): PackageInfo =
    pm.getPackageInfo(context.packageName, signatureFlags())
  @Suppress("DEPRECATION")
  private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
  private val buildCode: Long get() = code(installed())

  // On P and newer both the signing certificates and the legacy signatures are requested.
  @Suppress("DEPRECATION")
  private fun signatureFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
    else
      PackageManager.GET_SIGNATURES

  /**
   * Turns signer certificates into char strings; apkContentsSigners is preferred when present and
   * non-empty, legacy signatures are the fallback, and null is returned when neither exists.
   */
  private fun signers(info: PackageInfo): Set<String>? {
    val signing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
    @Suppress("DEPRECATION")
    val values = signing?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: info.signatures
    return values?.map { it.toCharsString() }?.toSet()
  }

  /**
   * API 26 and newer ask about this app's own install permission; older releases read the global
   * unknown-sources setting.
   */
  private fun canInstall(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) pm.canRequestPackageInstalls()
  else @Suppress("DEPRECATION") Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1

  private fun supported(): Boolean {
    if (context.packageName != PACKAGE) return false
    // A missing metadata bundle or a missing flag both count as disabled.
    val app = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    return app.metaData?.getBoolean(ENABLED, false) == true
  }

  private fun guard() {
    if (!supported()) throw IllegalStateException("unsupported")
  }

  /**
   * getExternalFilesDir can return null when external storage is unavailable, and that surfaces as
   * a "storage" error.
   */
  private val directory get() = context.getExternalFilesDir("apk-update")?.apply { mkdirs() } ?: throw IllegalStateException("storage")
  /**
   * The final APK: either the full download or the rebuilt output of a patch, and always the file
   * that verify and prepareInstall read.
   */
  private val file get() = File(directory, "candidate.apk")
  private val patchFile get() = File(directory, "candidate.patch")
  /**
   * Patch output is written here and only renamed onto file after its length matches, so file
   * never holds partial output.
   */
  private val tempFile get() = File(directory, "candidate.apk.tmp")
  /**
   * Stored by checkUpdate as the manifest's JSON text; a parse error propagates to the caller.
   */
  private fun candidate(): JSONObject? = prefs.getString("candidate", null)?.let { JSONObject(it) }
  private fun candidatePatch(): JSONObject? = prefs.getString("candidatePatch", null)?.let { JSONObject(it) }
  private fun now() = System.currentTimeMillis()

  /**
   * Reads the file in 64 KiB chunks and returns lower-case hex, the same form HEX requires in the
   * manifest.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  // The hash of the installed APK is cached per version, install time and file size.
  private fun installedSha256(): String? {
    val info = installed()
    val source = File(context.applicationInfo.sourceDir)
    return try {
      // Any change to versionCode, lastUpdateTime or the APK length makes the stored key miss and
      // forces a rehash.
      val key = "${code(info)}:${info.lastUpdateTime}:${source.length()}"
      prefs.getString("installedShaKey", null)?.takeIf { it == key }
        ?.let { prefs.getString("installedSha", null) }
        ?: sha256(source).also {
          prefs.edit().putString("installedShaKey", key).putString("installedSha", it).commit()
        }
    } catch (_: Exception) { null }
  }

  /**
   * Returns a stable 0..99 bucket for patch rollout, kept under its own key so it is independent
   * of the release cohort; if it cannot be saved the call throws rather than return a bucket that
   * could change.
   */
  private fun patchCohort(): Int {
    val saved = prefs.getInt("patchCohort", -1)
    if (saved in 0..99) return saved
    return SecureRandom().nextInt(100).also {
      if (!prefs.edit().putInt("patchCohort", it).commit()) throw IllegalStateException("storage")
    }
  }

  /**
   * Returns a copy of the first patch entry built from exactly the installed version and APK hash,
   * or null when patching is disabled, suppressed or has no usable entry.
   */
  private fun selectPatch(target: JSONObject): JSONObject? {
    val patches = target.optJSONArray("patches") ?: return null
    if (patches.length() == 0) return null
    // startApply writes this key after a failed application, so that version is then always
    // downloaded in full.
    if (prefs.getLong("patchSuppressedVersion", 0L) == target.getLong("versionCode")) return null
    val percent = target.optInt("patchRolloutPercent", 0)
    // Buckets below the percent qualify; with 30, buckets 0..29 get patches, and 0 or any value
    // over 100 disables patching.
    if (percent !in 1..100 || patchCohort() >= percent) return null
    val currentSha = installedSha256() ?: return null
    val current = buildCode
    // With a full size of 50,000,000 bytes, only patches of 1 to 40,000,000 bytes are accepted; a
    // non-positive full size skips every entry.
    val fullSize = target.getLong("sizeBytes")
    for (index in 0 until patches.length()) {
      val item = patches.optJSONObject(index) ?: continue
      try {
        if (item.getLong("fromVersionCode") != current || item.getString("fromSha256") != currentSha) continue
        val size = item.getLong("sizeBytes")
        // A patch is only worth it when it is at most four fifths of the full APK.
        if (fullSize <= 0 || size !in 1..fullSize * 4 / 5) continue
        val url = Uri.parse(item.getString("url"))
        val path = url.path
        // The patch URL must be plain https to the fixed host on the default port, with no user
        // info, query or fragment, and a path matching PATCH_URL.
        if (url.scheme != "https" || url.host != "cdn.updates.example" || url.port != -1 ||
          url.userInfo != null || url.query != null || url.fragment != null ||
          path == null || !PATCH_URL.matches(path) || path.contains("..")) {
          throw IllegalArgumentException("manifest")
        }
        item.getString("sha256").takeIf { it.matches(HEX) } ?: throw IllegalArgumentException("manifest")
        // A malformed entry throws into the catch below and the loop moves on; the entry is copied
        // via toString before being stored.
        return JSONObject(item.toString())
      } catch (_: Exception) { }
    }
    return null
  }

  /**
   * Before applying, the downloaded patch length and hash must match the selected entry.
   */
  private fun verifyPatch(patch: JSONObject) {
    val file = patchFile
    if (!file.isFile || file.length() != patch.getLong("sizeBytes")) throw IllegalStateException("verification")
    if (sha256(file) != patch.getString("sha256")) throw IllegalStateException("verification")
  }

  // The installed APK serves as the zstd dictionary for decompressing the patch into the new APK.
  private fun applyPatch(old: File, patch: File, output: File, expectedSize: Long) {
    // Both files are memory-mapped read-only; the mapped old APK becomes the dictionary, and
    // setLongMax(31) lets the stream accept a window log up to 31 for long-range patches.
    RandomAccessFile(old, "r").channel.use { oldChannel ->
      RandomAccessFile(patch, "r").channel.use { patchChannel ->
        ZstdDictDecompress(oldChannel.map(FileChannel.MapMode.READ_ONLY, 0, oldChannel.size()), true)
          .use { dictionary ->
            ZstdDirectBufferDecompressingStream(
              patchChannel.map(FileChannel.MapMode.READ_ONLY, 0, patchChannel.size())
            ).use { decompressor ->
              decompressor.setDict(dictionary).setLongMax(31)
              output.outputStream().use { out ->
                val buffer = ByteBuffer.allocateDirect(1024 * 1024)
                val array = ByteArray(1024 * 1024)
                // Stops at the end of the stream or once expectedSize bytes are written; the last
                // chunk may push past that, and startApply's length check then fails.
                while (decompressor.hasRemaining() && applyProgress < expectedSize) {
                  buffer.clear()
                  val read = decompressor.read(buffer)
                  if (read < 0) break
                  // A zero-byte read just loops again.
                  if (read == 0) continue
                  buffer.flip()
                  buffer.get(array, 0, read)
                  out.write(array, 0, read)
                  applyProgress += read
                }
              }
            }
          }
      }
    }
  }

  private fun startApply(target: JSONObject, patch: JSONObject) {
    if (applyState == APPLY_RUNNING || applyState == APPLY_READY) return
    applyState = APPLY_RUNNING
    // State and progress are set before the task is submitted, so a status() call right after
    // already reports applying.
    applyProgress = 0
    applyExecutor.execute {
      try {
        verifyPatch(patch)
        tempFile.delete()
        applyPatch(File(context.applicationInfo.sourceDir), patchFile, tempFile, target.getLong("sizeBytes"))
        // The rebuilt length must equal the release size before the rename; verify then checks
        // hash, package, version and signers.
        if (tempFile.length() != target.getLong("sizeBytes")) throw IllegalStateException("verification")
        file.delete()
        if (!tempFile.renameTo(file)) throw IllegalStateException("storage")
        verify(target)
        applyState = APPLY_READY
        record("patch_applied", target.getLong("versionCode"), true)
      } catch (_: Exception) {
        // Suppress patching for this version and fall back to a full download.
        applyState = APPLY_FAILED
        record("patch_failed", target.getLong("versionCode"), true)
        // Suppressing this version makes selectPatch skip it, and removing candidatePatch switches
        // status and startDownload to full mode.
        prefs.edit().putLong("patchSuppressedVersion", target.getLong("versionCode"))
          .remove("candidatePatch").commit()
        clearDownload()
        // The fallback full download reuses the metered choice of the original one; its errors are
        // ignored and status() reports the outcome.
        try { startDownload(prefs.getBoolean("downloadMetered", true)) } catch (_: Exception) { }
      }
    }
  }

  /**
   * Drops the download and the candidate, so the next status() reports phase "current".
   */
  private fun clearCandidate() {
    clearDownload()
    prefs.edit().remove("candidate").remove("candidatePatch").remove("lastCheck").remove("remindAfter").commit()
  }

  // Keeps the last 20 events; with once set, each step is recorded only once per version. One
  // record at a time, since the patch thread and status() both record.
  @Synchronized
  private fun record(step: String, version: Long, once: Boolean = false) {
    val key = "event:$step:$version"
    if (once && prefs.getBoolean(key, false)) return
    val old = JSONArray(prefs.getString("events", "[]"))
    val next = JSONArray()
    // Keeps at most the last 19 old entries plus the new one; with 25 stored, indexes 6..24
    // survive.
    for (index in maxOf(0, old.length() - 19) until old.length()) next.put(old.get(index))
    next.put(JSONObject().put("step", step).put("versionCode", version).put("at", now()))
    // The once-flag is set even when once is false, so a later once-call for the same step and
    // version is skipped.
    prefs.edit().putString("events", next.toString()).putBoolean(key, true).commit()
  }

  fun recordInstallRequested() {
    guard()
    // Not a once-event, so every install request is logged.
    record("install_requested", candidate()?.optLong("versionCode") ?: 0)
  }

  fun status(): JSONObject {
    guard()
    var release = candidate()
    // A candidate at or below the installed build means it was installed (or is stale); completion
    // is recorded and the candidate cleared.
    if (release != null && release.getLong("versionCode") <= buildCode) {
      record("installed", buildCode, true)
      prefs.edit().putLong("completedVersion", buildCode).commit()
      clearCandidate()
      release = null
    }
    val status = JSONObject()
      .put("currentVersion", installed().versionName)
      .put("currentBuild", buildCode)
      .put("completedVersion", prefs.getLong("completedVersion", 0))
      .put("canInstall", canInstall())
      .put("remindAfter", prefs.getLong("remindAfter", 0))
      .put("events", JSONArray(prefs.getString("events", "[]")))
    if (release == null) return status.put("phase", "current").put("mode", "full")
    val patch = candidatePatch()
    // In patch mode the reported download size is the patch, not the APK.
    val downloadSize = patch?.getLong("sizeBytes") ?: release.getLong("sizeBytes")
    status.put("release", release)
      .put("mode", if (patch != null) "patch" else "full")
      .put("downloadSizeBytes", downloadSize)
    val id = prefs.getLong("downloadId", -1)
    // A candidate with no download id is only "available".
    if (id < 0) return status.put("phase", "available")
    return downloads.query(DownloadManager.Query().setFilterById(id)).use { row ->
      if (!row.moveToFirst()) return status.put("phase", "failed").put("error", "download")
      val downloadState = row.getInt(row.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      status.put("downloadedBytes", row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
        .put("totalBytes", downloadSize)
      when (downloadState) {
        DownloadManager.STATUS_PAUSED -> status.put("phase", "paused")
        DownloadManager.STATUS_SUCCESSFUL -> {
          if (patch == null) {
            try {
              // verify is rerun only when this key changes, since hashing a full APK on every poll
              // would be slow.
              val key = "$id:${file.length()}:${file.lastModified()}"
              if (verifiedKey != key) { verify(release); verifiedKey = key }
              record("download_verified", release.getLong("versionCode"), true)
              status.put("phase", "ready")
            } catch (_: Exception) {
              status.put("phase", "failed").put("error", "verification")
            }
          } else when (applyState) {
            APPLY_RUNNING -> status.put("phase", "applying").put("applyProgress", applyProgress)
              .put("applyTotalBytes", release.getLong("sizeBytes"))
            APPLY_READY -> {
              record("patch_verified", release.getLong("versionCode"), true)
              status.put("phase", "ready")
            }
            APPLY_FAILED -> status.put("phase", "failed").put("error", "patch")
            else -> {
              // Only APPLY_IDLE reaches here, so the first poll after a patch download finishes
              // starts the background application; later polls report its progress.
              startApply(release, patch)
              status.put("phase", "applying").put("applyProgress", 0L)
                .put("applyTotalBytes", release.getLong("sizeBytes"))
            }
          }
        }
        DownloadManager.STATUS_FAILED -> status.put("phase", "failed").put("error", "download")
        else -> status.put("phase", "downloading")
      }
    }
  }

  fun checkUpdate(manual: Boolean): JSONObject {
    guard()
    val current = status()
    val age = now() - prefs.getLong("lastCheck", 0)
    // Automatic checks within six hours return the cached status; a negative age (clock moved
    // back) falls through to a fresh check.
    if (!manual && age in 0 until SIX_HOURS) return current
    val next = fetchCandidate()
    val previous = candidate()
    // A missing release, or a change of hash or version, discards the download and the patch
    // choice; an unchanged release keeps a download in progress.
    if (next == null || previous?.getString("sha256") != next.getString("sha256") ||
      previous?.optLong("versionCode") != next.getLong("versionCode")) {
      clearDownload()
      prefs.edit().remove("candidatePatch").remove("remindAfter").commit()
    }
    val patch = next?.let(::selectPatch)
    // putString with null removes the key, so a null result clears the stored candidate and patch.
    prefs.edit().putString("candidate", next?.toString())
      .putString("candidatePatch", patch?.toString())
      .putLong("lastCheck", now())
      .commit()
    next?.let { record("available", it.getLong("versionCode"), true) }
    return status()
  }

  /**
   * Returns null for 404, a disabled manifest, an out-of-rollout cohort, a build that is not newer
   * or an unsupported device; it throws for a malformed or expired manifest or a network error.
   */
  private fun fetchCandidate(): JSONObject? {
    // The timestamp query and the no-cache header keep caches from serving an old manifest.
    val url = URL("$MANIFEST?check=${now()}")
    val connection = url.openConnection() as HttpURLConnection
    return try {
      // Redirects are not followed, so any 3xx response becomes a "network" error.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 12_000
      connection.readTimeout = 12_000
      connection.setRequestProperty("Cache-Control", "no-cache")
      if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
      if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("network")
      val bytes = connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // Reading aborts as soon as the body would exceed 64 KiB.
          if (output.size() + read > 65_536) throw IllegalArgumentException("manifest")
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
      if (bytes.size > 65_536) throw IllegalArgumentException("manifest")
      val item = JSONObject(String(bytes, Charsets.UTF_8))
      // enabled must be a real JSON boolean, not a string or number.
      if (item.getInt("schemaVersion") != 1 || item["enabled"] !is Boolean) throw IllegalArgumentException("manifest")
      if (!item.getBoolean("enabled")) return null
      if (item.getString("packageName") != PACKAGE || item.getString("channel") != "domestic") throw IllegalArgumentException("manifest")
      if (item.getLong("expiresAt") <= now()) throw IllegalArgumentException("expired")
      val version = item.getLong("versionCode")
      if (version !in 1..2_100_000_000) throw IllegalArgumentException("manifest")
      val versionName = item.getString("versionName").takeIf { it.matches(SEMVER) } ?: throw IllegalArgumentException("manifest")
      item.getString("sha256").takeIf { it.matches(HEX) } ?: throw IllegalArgumentException("manifest")
      val size = item.getLong("sizeBytes")
      if (size !in 1..(1L shl 30)) throw IllegalArgumentException("manifest")
      val releaseUrl = Uri.parse(item.getString("url"))
      val releasePath = releaseUrl.path
      if (releaseUrl.scheme != "https" || releaseUrl.host != "cdn.updates.example" || releaseUrl.port != -1 ||
        releaseUrl.userInfo != null || releaseUrl.query != null || releaseUrl.fragment != null ||
        releasePath == null || !APK_URL.matches(releasePath) ||
        releaseUrl.lastPathSegment != "telretor-$versionName-vc$version-arm64-v8a.apk") {
        throw IllegalArgumentException("manifest")
      }
      if (item.getString("notes").length > 2000) throw IllegalArgumentException("manifest")
      if (item.getInt("minSdk") < 24) throw IllegalArgumentException("manifest")
      val abis = item.getJSONArray("abis")
      if (abis.length() != 1 || abis.getString(0) != "arm64-v8a") throw IllegalArgumentException("manifest")
      // Buckets below the rollout qualify, so a rollout of 0 excludes every device and 100
      // includes all.
      val rollout = item.getInt("rolloutPercent").takeIf { it in 0..100 } ?: throw IllegalArgumentException("manifest")
      var cohort = prefs.getInt("cohort", -1)
      if (cohort !in 0..99) {
        cohort = SecureRandom().nextInt(100)
        if (!prefs.edit().putInt("cohort", cohort).commit()) throw IllegalStateException("storage")
      }
      if (cohort >= rollout) return null
      // Validation happens before these checks, so a malformed manifest throws even on devices
      // that would skip it.
      if (version <= buildCode || item.getInt("minSdk") > Build.VERSION.SDK_INT ||
        Build.SUPPORTED_ABIS.none { it == "arm64-v8a" }) return null
      item
    } catch (error: IOException) {
      throw IllegalStateException("network", error)
    } finally {
      connection.disconnect()
    }
  }

  fun startDownload(metered: Boolean): JSONObject {
    guard()
    val initial = status()
    // Active, applying or finished work is returned as is rather than restarted.
    if (initial.getString("phase") in listOf("downloading", "paused", "ready", "applying")) return initial
    // Refreshes the manifest first; a changed release clears the old download and patch choice.
    checkUpdate(true)
    val release = candidate() ?: throw IllegalStateException("unavailable")
    val patch = candidatePatch()
    clearDownload()
    // Patch mode needs room for the patch plus the rebuilt APK, full mode reserves twice the APK,
    // and both add 64 MiB; a 100 MiB APK in full mode needs 264 MiB.
    val required = if (patch != null)
      patch.getLong("sizeBytes") + release.getLong("sizeBytes") + 64L * 1024 * 1024
    else release.getLong("sizeBytes") * 2 + 64L * 1024 * 1024
    if (StatFs(directory.absolutePath).availableBytes < required) throw IllegalStateException("storage")
    val output = if (patch != null) patchFile else file
    val request = DownloadManager.Request(Uri.parse(patch?.getString("url") ?: release.getString("url")))
      .setTitle(context.applicationInfo.loadLabel(pm))
      .setMimeType(if (patch != null) "application/octet-stream" else "application/vnd.android.package-archive")
      .setAllowedOverMetered(metered)
      .setAllowedOverRoaming(false)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
      .setDestinationUri(Uri.fromFile(output))
    // Without metered permission the download is restricted to Wi-Fi.
    if (!metered) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
    val id = downloads.enqueue(request)
    // If the id cannot be saved, the enqueued download is removed so none runs untracked.
    if (!prefs.edit().putLong("downloadId", id).putBoolean("downloadMetered", metered).putString("downloadKind", if (patch != null) "patch" else "full").commit()) {
      downloads.remove(id)
      throw IllegalStateException("storage")
    }
    record(if (patch != null) "patch_download_started" else "download_started", release.getLong("versionCode"))
    return status()
  }

  fun cancel(): JSONObject {
    guard()
    // The candidate is kept, so the phase falls back to "available".
    clearDownload()
    return status()
  }

  fun postpone(): JSONObject {
    guard()
    // Only stored and reported through status(); it is cleared when the candidate changes.
    prefs.edit().putLong("remindAfter", now() + 24 * 60 * 60 * 1000L).commit()
    return status()
  }

  /**
   * Removes the DownloadManager entry and all three files and resets the apply state; the download
   * and apply paths call this before starting over.
   */
  private fun clearDownload() {
    val id = prefs.getLong("downloadId", -1)
    if (id >= 0) downloads.remove(id)
    prefs.edit().remove("downloadId").remove("downloadKind").commit()
    file.delete()
    patchFile.delete()
    tempFile.delete()
    verifiedKey = null
    applyState = APPLY_IDLE
    applyProgress = 0
  }

  fun prepareInstall(): Intent {
    guard()
    // In patch mode the APK only exists once the background application has finished.
    if (candidatePatch() != null && applyState != APPLY_READY) throw IllegalStateException("unavailable")
    val expected = candidate() ?: throw IllegalStateException("unavailable")
    // The manifest is fetched again so a withdrawn or replaced release is not installed; on a
    // mismatch the candidate and download are dropped.
    val check = fetchCandidate()
    if (check == null || check.getString("sha256") != expected.getString("sha256") ||
      check.getLong("versionCode") != expected.getLong("versionCode")) {
      clearDownload()
      prefs.edit().remove("candidate").remove("lastCheck").commit()
      throw IllegalStateException("unavailable")
    }
    // Verified against the freshly fetched manifest, not the stored one.
    verify(check)
    if (!canInstall()) throw IllegalStateException("permission")
    // The content URI uses the authority "<packageName>.apk-update", and read access is granted to
    // the installer through the Intent flag.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.apk-update", file)
    return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  fun browserIntent(): Intent {
    guard()
    // Opens the release URL from a fresh manifest; no current release gives "unavailable".
    val release = fetchCandidate() ?: throw IllegalStateException("unavailable")
    return Intent(Intent.ACTION_VIEW, Uri.parse(release.getString("url")))
  }

  fun permissionIntent(): Intent {
    guard()
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    } else {
      Intent(Settings.ACTION_SECURITY_SETTINGS)
    }
  }

  /**
   * Checks the candidate APK's length, SHA-256, package name, exact version code and name, that it
   * is newer than the installed build, its minSdk, and its signers.
   */
  private fun verify(target: JSONObject) {
    val downloaded = file
    if (!downloaded.isFile || downloaded.length() != target.getLong("sizeBytes")) throw IllegalStateException("verification")
    if (sha256(downloaded) != target.getString("sha256")) {
      throw IllegalStateException("verification")
    }
    @Suppress("DEPRECATION")
    val archive = pm.getPackageArchiveInfo(downloaded.absolutePath, signatureFlags())
      ?: throw IllegalStateException("verification")
    // A missing applicationInfo counts as minSdk Int.MAX_VALUE, so it always fails here.
    if (archive.packageName != context.packageName || code(archive) != target.getLong("versionCode") ||
      code(archive) <= buildCode || archive.versionName != target.getString("versionName") ||
      (archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT) {
      throw IllegalStateException("verification")
    }
    // The candidate must be signed by exactly the same certificates as the installed app.
    val current = signers(installed())
    val candidate = signers(archive)
    // A null or empty installed signer set fails, and the comparison is set equality, so extra or
    // missing certificates both fail.
    if (current.isNullOrEmpty() || current != candidate) throw IllegalStateException("verification")
  }

  companion object {
    const val MANIFEST = "https://cdn.updates.example/android/domestic-update.json"
    const val ENABLED = "com.telvidor.DOMESTIC_APK_UPDATER"
    const val PACKAGE = "com.telvidor.app.cn"
    /**
     * Matches exactly 64 lower-case hex characters, the length of a SHA-256 digest.
     */
    private val HEX = Regex("[a-f0-9]{64}")
    private val SEMVER = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
    /**
     * Requires the fixed arm64-v8a APK path shape; fetchCandidate also checks the version parts
     * against the manifest.
     */
    private val APK_URL = Regex("/android/telretor-[0-9]+\\.[0-9]+\\.[0-9]+-vc[0-9]+-arm64-v8a\\.apk")
    private val PATCH_URL = Regex("/android/patches/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+\\.patch")
    /**
     * Minimum interval between automatic manifest checks, in milliseconds.
     */
    private const val SIX_HOURS = 6L * 60 * 60 * 1000
    /**
     * Apply states: idle before any attempt or after clearDownload, running on the executor, ready
     * once verified, failed after any exception.
     */
    private const val APPLY_IDLE = 0
    private const val APPLY_RUNNING = 1
    private const val APPLY_READY = 2
    private const val APPLY_FAILED = 3
  }
}
