package com.telretor.mediatools

import java.io.File

/**
 * Результат извлечения аудио: файл .m4a, его длительность и размер.
 */
data class ExtractedAudio(
  val file: File,
  val durationSeconds: Double,
  val sizeBytes: Long
)
