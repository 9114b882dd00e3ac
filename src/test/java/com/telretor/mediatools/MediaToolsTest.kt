/*
 * Checks extractAudioForClone, which reads a local file's audio track, mixes it to mono and writes
 * an m4a into the app cache. The host registers each file with raw little-endian 16-bit PCM, a
 * container rate and channel count, and the decoder's own rate and channels. Every buffer given to
 * the encoder is written to encoded, so the samples it received can be read back and counted.
 */
package com.telretor.mediatools

import com.telretor.host.Host
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaToolsTest {
  private val host = Host()
  private val encoded = ByteArrayOutputStream()

  /**
   * Packs the samples as little-endian 16-bit values, two bytes each.
   */
  private fun pcm(vararg samples: Int): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

  private fun shorts(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { b -> IntArray(b.remaining()) { b.get(it).toInt() } }

  /**
   * The file holds one dummy byte; the registered media supplies the audio, with a 1,500 ms
   * container duration. decoded defaults to the container's 8 kHz and channel count.
   */
  private fun extract(pcm: ByteArray, channels: Int, seconds: Double, file: File = File(host.app.filesDir, "clip.mp3"), decoded: Pair<Int, Int> = 8_000 to channels): JSONObject {
    file.writeBytes(ByteArray(1))
    host.registerMedia(file.path, pcm, 8_000, channels, 1_500, decoded) { encoded.write(it) }
    val outcome = host.call("TelretorMediaTools", "extractAudioForClone", "file://${file.path}", seconds)
    assertEquals(outcome.toString(), "resolved", outcome.status)
    return outcome.value as JSONObject
  }

  @Test
  fun extractsMonoAudioIntoTheCache() {
    // Two seconds of 8 kHz stereo: 32,000 interleaved samples, left 1,000 and right −3,000,
    // averaging to −1,000 in 16,000 mono samples.
    val stereo = pcm(*IntArray(8_000 * 2 * 2) { if (it % 2 == 0) 1_000 else -3_000 })
    val result = extract(stereo, 2, 30.0)
    val uri = result.getString("uri")
    assertTrue(uri, uri.startsWith("file://${host.app.cacheDir.absolutePath}/telretor-media-tools/clone_audio_") && uri.endsWith(".m4a"))
    val written = File(uri.removePrefix("file://"))
    assertEquals(written.length(), result.getLong("sizeBytes"))
    assertTrue(written.length() > 0)
    // The reported duration is the container's 1.5 s, not the 2 s of samples.
    assertEquals(1.5, result.getDouble("durationSeconds"), 0.0)
    val mono = shorts(encoded.toByteArray())
    assertEquals(16_000, mono.size)
    assertTrue(mono.all { it == -1_000 })
  }

  @Test
  fun theOutputStopsAtTheDurationLimit() {
    // 24,000 mono samples cut at 0.5 s of 8 kHz leave 4,000.
    extract(pcm(*IntArray(8_000 * 3) { it % 100 }), 1, 0.5)
    assertEquals(4_000, shorts(encoded.toByteArray()).size)
  }

  @Test
  fun theDecodersOwnRateAndChannelsAreFollowed() {
    // The container says mono at 8 kHz; the decoder gives stereo at 16 kHz.
    extract(pcm(*IntArray(16_000 * 2) { if (it % 2 == 0) 1_000 else -3_000 }), 1, 0.5, decoded = 16_000 to 2)
    // The encoder runs at the decoder's 16 kHz, and 0.5 s of it is 8,000 frames, each the average
    // of 1,000 and −3,000.
    assertEquals(16_000, host.encoderRate)
    val mono = shorts(encoded.toByteArray())
    assertEquals(8_000, mono.size)
    assertTrue(mono.all { it == -1_000 })
  }

  @Test
  fun theDownmixAveragesAndDropsAnIncompleteFrame() {
    // Frames (3, 4) and (−3, −4) give 3 and −3, so the average rounds toward zero; the trailing 7
    // has no partner and is dropped.
    extract(pcm(3, 4, -3, -4, 7), 2, 30.0)
    assertEquals(listOf(3, -3), shorts(encoded.toByteArray()).toList())
  }

  @Test
  fun refusesRemoteUrisAndFilesWithoutAudio() {
    // A remote URI is refused with an error, and so is a file whose only track is video.
    val remote = host.call("TelretorMediaTools", "extractAudioForClone", "https://media.cdn.example/clip.mp3", 30.0)
    assertTrue(remote.message!!.startsWith("Поддерживаются только локальные file:// URI"))
    val silent = File(host.app.filesDir, "silent.mp4").apply { writeBytes(ByteArray(1)) }
    org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(silent.path),
      android.media.MediaFormat.createVideoFormat("video/avc", 16, 16), ByteArray(4))
    assertEquals("Во входном файле не найдено audio-дорожки", host.call("TelretorMediaTools", "extractAudioForClone", silent.path, 30.0).message)
  }
}
