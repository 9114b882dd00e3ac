package com.telvidor.updater

import com.github.luben.zstd.ZstdCompressCtx
import com.github.luben.zstd.ZstdDictCompress
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Makes a release as the release pipeline would: signed APKs, a zstd patch and the manifest. */
object Release {
  private val work = File("target/release").apply { mkdirs() }
  private val keystore = File(work, "signing.p12")

  private fun run(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command.first()} failed: $output" }
  }

  /** This package's APK at that version, signed with the app's key. */
  @Synchronized
  fun apk(versionCode: Int, versionName: String): File {
    if (!keystore.exists()) {
      run("keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=Telretor", "-storetype", "PKCS12", "-storepass", "changeit", "-keystore", keystore.path)
    }
    val apk = File(work, "telretor-$versionName-vc$versionCode.apk")
    if (apk.exists()) return apk
    run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
      "-I", "/usr/share/android-framework-res/framework-res.apk", "--replace-version",
      "--version-code", "$versionCode", "--version-name", versionName, "-F", apk.path)
    // Schemes v1 and v2: Android wants v2 from an app that targets SDK 30 or higher.
    run("apksigner", "sign", "--ks", keystore.path, "--ks-pass", "pass:changeit", "--ks-key-alias", "app",
      "--v1-signing-enabled", "true", "--v2-signing-enabled", "true", "--v4-signing-enabled", "false", apk.path)
    return apk
  }

  fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  /** The zstd patch from [from] to [to], with [from] as the dictionary, as applyPatch reads it. */
  fun patch(from: File, to: File, out: File): File = out.apply {
    parentFile.mkdirs()
    ZstdCompressCtx().use { ctx ->
      ctx.setLevel(19).setLong(27).loadDict(ZstdDictCompress(from.readBytes(), 19))
      writeBytes(ctx.compress(to.readBytes()))
    }
  }

  /** Publishes [candidate] on the update CDN, with a patch from [installed] when given. */
  fun publish(files: File, installed: File, candidate: File, versionCode: Int, versionName: String, patch: Boolean, now: Long): JSONObject {
    val cdn = File(files, "cdn.updates.example/android").apply { mkdirs() }
    val apkName = "telretor-$versionName-vc$versionCode-arm64-v8a.apk"
    candidate.copyTo(File(cdn, apkName), overwrite = true)
    val manifest = JSONObject()
      .put("schemaVersion", 1).put("enabled", true).put("packageName", "com.telvidor.app.cn").put("channel", "domestic")
      .put("versionCode", versionCode).put("versionName", versionName).put("sha256", sha256(candidate))
      .put("sizeBytes", candidate.length()).put("url", "https://cdn.updates.example/android/$apkName")
      .put("notes", "Fixes").put("minSdk", 24).put("abis", JSONArray(listOf("arm64-v8a")))
      .put("rolloutPercent", 100).put("patchRolloutPercent", 100).put("expiresAt", now + 86_400_000L)
    if (patch) {
      val file = patch(installed, candidate, File(cdn, "patches/vc$versionCode/from-installed.patch"))
      manifest.put("patches", JSONArray().put(JSONObject()
        .put("fromVersionCode", 1).put("fromSha256", sha256(installed)).put("sizeBytes", file.length())
        .put("url", "https://cdn.updates.example/android/patches/vc$versionCode/from-installed.patch").put("sha256", sha256(file))))
    }
    write(files, manifest)
    return manifest
  }

  fun write(files: File, manifest: JSONObject) =
    File(files, "cdn.updates.example/android/domestic-update.json").writeText(manifest.toString())
}
