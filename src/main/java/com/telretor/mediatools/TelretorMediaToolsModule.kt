package com.telretor.mediatools

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class TelretorMediaToolsModule : Module() {
  /**
   * Fails the call when the React context is gone, because the output lives in its cache
   * directory.
   */
  private fun getCacheDir(): File = appContext.reactContext?.cacheDir ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("TelretorMediaTools")

    /**
     * Вытаскивает аудио-дорожку из медиа-контейнера и сжимает в AAC mono.
     *
     * @param inputUri file:// или plain-path локального файла с медиа.
     * @param maxDurationSeconds лимит, дольше не читаем.
     * @returns путь перекодированного .m4a в кэше приложения, плюс метаданные.
     */
    AsyncFunction("extractAudioForClone") { inputUri: String, maxDurationSeconds: Double ->
      AudioTrackExtractor.extract(
        inputUri = inputUri,
        maxDurationSeconds = maxDurationSeconds,
        outputDir = File(getCacheDir(), "telretor-media-tools")
      ).run {
        mapOf(
          "uri" to "file://${file.absolutePath}",
          "durationSeconds" to durationSeconds,
          "sizeBytes" to sizeBytes
        )
      }
    }
  }
}
