/*
 * Turns a local media file into mono AAC inside an MPEG-4 (.m4a) file and reports that file's
 * duration and size. extract resolves the path, runs the transcode, then reads the finished file's
 * duration back. The transcode works on one thread. MediaExtractor feeds compressed samples to a
 * decoder. Each decoded PCM buffer is downmixed to mono, cut to the duration limit and fed to an
 * AAC encoder, whose chunks go to a MediaMuxer once the encoder has reported its format. End of
 * stream passes from extractor to decoder to encoder.
 */
package com.telretor.mediatools

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val OUTPUT_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
private const val TARGET_BIT_RATE = 32000
/**
 * Every non-blocking dequeue waits at most 10 ms, so a stage with nothing ready does not stall the
 * polling loop for long.
 */
private const val DEQUEUE_TIMEOUT_US = 10_000L

/**
 * Разбирает входной контейнер (плоский mp3 или video mp4 с audio-дорожкой),
 * декодирует аудио в PCM, перекодирует в моно AAC в .m4a.
 */
internal object AudioTrackExtractor {

    /**
     * Each call writes a new file, because the name carries the current time in milliseconds. The
     * returned duration comes from the written file's metadata, not from maxDurationSeconds.
     */
    fun extract(inputUri: String, maxDurationSeconds: Double, outputDir: File): ExtractedAudio {
        val inputPath = inputUri.localPath()
            ?: throw IllegalArgumentException("Поддерживаются только локальные file:// URI: $inputUri")
        if (!outputDir.exists()) outputDir.mkdirs()
        val outputFile = File(outputDir, "clone_audio_${System.currentTimeMillis()}.m4a")

        transcodeToCompressedM4a(inputPath, maxDurationSeconds, outputFile)

        // The duration key holds milliseconds as text, so "29952" becomes 29.952 s. A missing or
        // non-numeric value gives 0.0 instead of an error.
        val retriever = MediaMetadataRetriever()
        val durationSeconds = try {
            retriever.setDataSource(outputFile.absolutePath)
            (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L) / 1000.0
        } finally {
            // In finally so the retriever is freed even when setDataSource throws.
            retriever.release()
        }

        return ExtractedAudio(
            file = outputFile,
            durationSeconds = durationSeconds,
            sizeBytes = outputFile.length(),
        )
    }

    /**
     * Blocks until the track is fully written or an exception escapes. The inner finally frees
     * codecs and muxer, and the outer one frees the extractor.
     */
    private fun transcodeToCompressedM4a(inputPath: String, maxDurationSeconds: Double, outputFile: File) {
        val extractor = MediaExtractor()
        val encoder: MediaCodec
        val muxer: MediaMuxer
        val trackIndex: Int
        try {
            extractor.setDataSource(inputPath)
            // Only the lowest-indexed track whose MIME begins with "audio/" is used. Tracks with
            // no MIME string are skipped.
            val audioTrack = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("Во входном файле не найдено audio-дорожки")
            extractor.selectTrack(audioTrack)
            val sourceFormat = extractor.getTrackFormat(audioTrack)

            val decoder = MediaCodec.createDecoderByType(checkNotNull(sourceFormat.getString(MediaFormat.KEY_MIME)))
            decoder.configure(sourceFormat, null, null, 0)
            decoder.start()

            // The encoder reuses the source sample rate. Only the channel count changes. Both are
            // taken again from the decoder's output format, which can differ from the container's.
            var channelCount = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var sampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // The container's sample rate is a first guess; the encoder is reconfigured if the
            // decoder reports a different one.
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME)
            encoder.configure(buildEncoderFormat(sampleRate), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()

            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var muxerStarted = false
            // trackIndex всегда 0: единственная дорожка добавляется первой.
            trackIndex = 0

            // Decoder and encoder dequeues share this BufferInfo, so its fields are read right
            // after the call that filled them.
            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawDecoderEos = false
            var sawEncoderEos = false
            // Frame limit is counted in mono 16-bit frames at the decoded rate, e.g. 44100 Hz *
            // 30.0 s = 1,323,000 frames. The fractional part is truncated.
            var maxOutputFrames = (sampleRate * maxDurationSeconds).toLong()
            var outputFrameCount = 0L

            try {
                // Each pass does at most one decoder input step and one decoder output step, then
                // drains whatever encoder output is ready.
                while (!sawEncoderEos) {
                    if (!sawInputEos) {
                        val inputIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                        if (inputIndex >= 0) {
                            val inputBuffer = decoder.getInputBuffer(inputIndex)
                            // A negative size means the selected track has no more samples, which
                            // triggers the EOS buffer below.
                            val sampleSize = extractor.readSampleData(checkNotNull(inputBuffer), 0)
                            if (sampleSize < 0) {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEos = true
                            } else {
                                // advance moves to the next sample only after the current one is
                                // queued.
                                decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    if (!sawDecoderEos) {
                        when (val decoderIndex = decoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)) {
                            MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                            // Comes before the first decoded buffer, while the encoder has no
                            // input yet, so it can still be set up for the decoded rate.
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                // Refreshed on every format change, since downmixToMono splits
                                // interleaved samples by this count.
                                channelCount = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                val decodedRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                if (decodedRate != sampleRate) {
                                    sampleRate = decodedRate
                                    maxOutputFrames = (sampleRate * maxDurationSeconds).toLong()
                                    // MediaCodec accepts configure only after stop. The limit is
                                    // recomputed in frames at the new rate, so 30.0 s at 48000 Hz
                                    // gives 1,440,000.
                                    encoder.stop()
                                    encoder.configure(buildEncoderFormat(sampleRate), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                                    encoder.start()
                                }
                            }
                            else -> {
                                if (decoderIndex >= 0) {
                                    val outputBuffer = decoder.getOutputBuffer(decoderIndex)
                                    val monoPcm = readPcm(checkNotNull(outputBuffer), bufferInfo)
                                        .downmixToMono(channelCount)
                                    // Лимит целиком на стороне декодера: лишние фреймы не доходят
                                    // до энкодера, EOS уходит вместе с последним буфером.
                                    val framesToKeep =
                                        if (outputFrameCount + monoPcm.frameCount <= maxOutputFrames) {
                                            monoPcm.frameCount.toLong()
                                        } else {
                                            // Keeps only the rest up to the limit. With a limit of
                                            // 1,323,000, 1,322,000 frames already sent and a
                                            // 2,048-frame buffer, 1,000 frames are kept.
                                            maxOutputFrames - outputFrameCount
                                        }
                                    val pcmSlice =
                                        if (framesToKeep < monoPcm.frameCount) {
                                            // 1,000 frames become 2,000 bytes. A framesToKeep of 0
                                            // gives an empty slice.
                                            monoPcm.copyOf(framesToKeep.toInt() * Short.SIZE_BYTES)
                                        } else {
                                            monoPcm
                                        }
                                    // The timestamp is taken from frames already sent, not from
                                    // the decoder, and before this buffer is counted, so it marks
                                    // the buffer's first frame. For example, 44,100 frames at
                                    // 44100 Hz give 1,000,000 µs.
                                    val presentationTimeUs = outputFrameCount * 1_000_000L / sampleRate
                                    outputFrameCount += framesToKeep
                                    val reachedEnd =
                                        bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 ||
                                            outputFrameCount >= maxOutputFrames
                                    // An empty slice is still queued when it must carry EOS;
                                    // otherwise empty decoder output is skipped.
                                    if (pcmSlice.isNotEmpty() || reachedEnd) {
                                        // Ждём свободный буфер энкодера, чтобы не потерять данные и EOS.
                                        val encoderInput = encoder.dequeueInputBuffer(-1)
                                        encoder.getInputBuffer(encoderInput)?.put(pcmSlice)
                                        encoder.queueInputBuffer(
                                            encoderInput,
                                            0,
                                            pcmSlice.size,
                                            presentationTimeUs,
                                            if (reachedEnd) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
                                        )
                                    }
                                    // Returned to the decoder only after readPcm has copied its
                                    // data.
                                    decoder.releaseOutputBuffer(decoderIndex, false)
                                    // After this, no more decoder output is read, even past the
                                    // limit.
                                    if (reachedEnd) sawDecoderEos = true
                                }
                            }
                        }
                    }

                    // Starts true so the drain runs at least once per pass. It repeats only while
                    // each dequeue yields a buffer.
                    var encodedChunk = true
                    while (encodedChunk && !sawEncoderEos) {
                        encodedChunk = false
                        when (val encoderIndex = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)) {
                            MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                check(!muxerStarted) { "Формат энкодера изменился дважды" }
                                // The track is added here because only the encoder's output format
                                // holds the codec-specific data the MPEG-4 track needs.
                                muxer.addTrack(encoder.outputFormat)
                                muxer.start()
                                muxerStarted = true
                            }
                            else -> {
                                if (encoderIndex >= 0) {
                                    val encoderOutput = checkNotNull(encoder.getOutputBuffer(encoderIndex))
                                    val isEndMarker = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                                    // Output arriving before the muxer starts is released without
                                    // being written; the EOS buffer's own data is written too.
                                    if (bufferInfo.size > 0 && muxerStarted) {
                                        encoderOutput.position(bufferInfo.offset)
                                        encoderOutput.limit(bufferInfo.offset + bufferInfo.size)
                                        muxer.writeSampleData(trackIndex, encoderOutput, bufferInfo)
                                    }
                                    // Every output buffer is released, written or not, so the
                                    // encoder gets all of them back.
                                    encoder.releaseOutputBuffer(encoderIndex, false)
                                    if (isEndMarker) sawEncoderEos = true
                                    encodedChunk = true
                                }
                            }
                        }
                    }
                }
            } finally {
                decoder.stop()
                decoder.release()
                encoder.stop()
                encoder.release()
                // Stopping a muxer that never started throws IllegalStateException, hence the
                // guard.
                if (muxerStarted) muxer.stop()
                muxer.release()
            }
        } finally {
            // Released in the outer finally, so it is freed even if track lookup fails before the
            // inner try.
            extractor.release()
        }
    }

    /** Число 16-битных фреймов в моно PCM. */
    private val ByteArray.frameCount: Int
        get() = size / Short.SIZE_BYTES

    /**
     * Averages the interleaved little-endian 16-bit samples of each frame into one sample. With a
     * count of 1 or less, the same array is returned.
     */
    private fun ByteArray.downmixToMono(channelCount: Int): ByteArray {
        if (channelCount <= 1) return this
        val shorts = ShortArray(size / Short.SIZE_BYTES)
        ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        // A trailing partial frame is dropped: 7 shorts with 2 channels give 3 mono samples.
        val monoShorts = ShortArray(shorts.size / channelCount)
        var sum: Int
        for (i in monoShorts.indices) {
            sum = 0
            // An Int sum holds totals beyond Short range, such as 30000 + 30000 = 60000, before
            // the division.
            for (c in 0 until channelCount) sum += shorts[i * channelCount + c]
            // Integer division truncates toward zero, so 3 and 0 average to 1, and -3 and 0
            // average to -1.
            monoShorts[i] = (sum / channelCount).toShort()
        }
        val monoBytes = ByteArray(monoShorts.size * Short.SIZE_BYTES)
        ByteBuffer.wrap(monoBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(monoShorts)
        return monoBytes
    }
}

private fun String.localPath(): String? = when {
    startsWith("file://") -> runCatching { URI(this).path }.getOrNull()
    startsWith("/") -> this
    else -> null
}

/** Копирует payload выходного буфера кодека, не сдвигая позицию исходного буфера. */
private fun readPcm(buffer: ByteBuffer, info: MediaCodec.BufferInfo): ByteArray {
    // The array is exactly the payload length, for example 4096 bytes for 1024 stereo 16-bit
    // frames.
    val bytes = ByteArray(info.size)
    val view = buffer.duplicate()
    view.position(info.offset)
    view.get(bytes, 0, info.size)
    return bytes
}

/**
 * Always mono AAC-LC at 32 kbps.
 */
private fun buildEncoderFormat(sampleRate: Int): MediaFormat =
    MediaFormat.createAudioFormat(OUTPUT_MIME, sampleRate, 1).apply {
        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        setInteger(MediaFormat.KEY_BIT_RATE, TARGET_BIT_RATE)
        setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
    }
