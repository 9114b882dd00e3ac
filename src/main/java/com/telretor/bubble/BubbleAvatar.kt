/*
 * Turns a plain path, or a file or content URI, into a small avatar bitmap. It returns null for
 * blank input, for other schemes and for any decoding failure. On API 28 and later, ImageDecoder
 * scales the image down while decoding. Older versions read only the bounds first, then decode
 * again with a power-of-two sample size.
 */
package com.telretor.bubble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File

fun loadBubbleAvatar(context: Context, path: String?): Bitmap? = path
    ?.takeIf(String::isNotBlank)
    ?.let { raw -> Uri.parse(raw).let { parsed ->
        // Plain paths become file URIs; only file and content URIs are accepted
        when (parsed.scheme) {
            null -> Uri.fromFile(File(raw))
            "file", "content" -> parsed
            else -> null
        }
    }?.let { uri ->
        val resolver = context.contentResolver
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                    val width = info.size.width
                    val height = info.size.height
                    // A 1024x512 image gives a scale of 0.125 and a 128x64 bitmap. The cap at 1
                    // keeps smaller images at their own size.
                    val scale = (128.0 / maxOf(width, height)).coerceAtMost(1.0)
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetSize(
                        (width * scale).toInt().coerceAtLeast(1),
                        (height * scale).toInt().coerceAtLeast(1),
                    )
                }
            } else {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                // Picks the first power of two that brings the longer side to 256 or less. For
                // example, a 1000-pixel side gives a sample of 4, which decodes to 250 pixels.
                val sample = generateSequence(1) { it * 2 }.first { maxOf(bounds.outWidth, bounds.outHeight) / it <= 256 }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            }
        }.getOrNull()
    }
}
