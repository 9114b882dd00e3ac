@file:JvmName("LocalNoticeServiceKt")

package com.telretor.localnotice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import kotlin.math.min

/** Loads an avatar from the app cache only, downsampled and center-cropped to 144x144. */
fun loadNoticeAvatar(context: Context, path: String): Bitmap? = runCatching {
  // Canonicalizing resolves ".." and symlinks before the check. The trailing separator rejects
  // sibling directories like "cache2".
  val file = File(path).canonicalFile
  if (!file.path.startsWith(context.cacheDir.canonicalPath + File.separator)) return@runCatching null
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeFile(file.path, bounds)
  var sample = 1
  // Example: 2000x1500 needs sample 4 (2000/4 = 500 ≤ 512). Failed bounds leave -1, so sample
  // stays 1.
  while (max(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
  val raw = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@runCatching null
  // Center-crop to a square before scaling.
  val side = min(raw.width, raw.height)
  // Example: 500x375 gives side 375 and x offset 62. Any exception returns null.
  val square = Bitmap.createBitmap(raw, (raw.width - side) / 2, (raw.height - side) / 2, side, side)
  Bitmap.createScaledBitmap(square, 144, 144, true)
}.getOrNull()
