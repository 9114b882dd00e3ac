// Part of the host stand-in: the device's APK check, which Robolectric can't do. Its APK Signature
// Scheme v2/v3 verifier wants Android's own java.nio ("IllegalAccessError: failed to access class
// java.nio.DirectByteBuffer from class android.util.apk.MemoryMappedFileDataSource"), so an
// archive's signers come from its v1 (JAR) signature, checked by the JDK. The rest of the parse is
// the platform's own.
package com.telretor.host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
  @Suppress("DEPRECATION")
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val signatureFlags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
    val info = super.getPackageArchiveInfo(archiveFilePath, flags and signatureFlags.inv()) ?: return null
    if (flags and signatureFlags == 0) return info
    info.signatures = (signers(archiveFilePath) ?: return null).map { Signature(it) }.toTypedArray()
    return info
  }

  companion object {
    /** The certificates that sign every entry of the archive; null when any entry is unsigned or altered. */
    fun signers(path: String): List<ByteArray>? = runCatching {
      JarFile(path, true).use { jar ->
        val signers = jar.entries().asSequence().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
          jar.getInputStream(entry).use { it.readBytes() }
          entry.certificates?.map { it.encoded.toList() }?.toSet()
        }.toSet()
        signers.singleOrNull()?.takeIf { it.isNotEmpty() }?.map { it.toByteArray() }
      }
    }.getOrNull()
  }
}
