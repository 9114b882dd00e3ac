/*
 * Immutable record of one demo run: identity, messages, pacing and start time.
 */
package com.telretor.bubble

data class BubbleRun(
	val tag: String,
	val name: String,
	val messages: List<String>,
	val avatarPath: String?,
	val mode: BubbleMode,
	val intervalMs: Long,
	val startTime: Long,
)
