/*
 * Supplies the user-facing text for a focus lock screen, including its channel names, in five
 * language variants. forLanguage maps a locale tag onto a fully populated copy. The language code
 * it sets then selects the text from unknownAppName and interruptionLine.
 */
package com.telretor.focuslock

import java.util.Locale

data class FocusLockLocalizedCopy(
    val language: String,
    val title: String,
    val subtitle: String,
    val primary: String,
    val secondary: String,
    val channel: String,
    val nudgeChannel: String = "角色提醒",
) {
    /**
     * Any language other than the four listed codes, including zh-CN, gets the Simplified Chinese
     * fallback.
     */
    val unknownAppName: String
        get() = when (language) {
            "en" -> "another app"
            "ja" -> "ほかのアプリ"
            "ko" -> "다른 앱"
            "zh-TW" -> "別的"
            else -> "别的"
        }

    fun interruptionLine(appName: String?): String {
        // Trims the supplied name and falls back to unknownAppName when it is null or blank; for
        // example "  " under en yields "Don't go to another app - come back!".
        val name = appName?.trim()?.takeIf { it.isNotEmpty() } ?: unknownAppName
        return when (language) {
            "en" -> "Don't go to $name - come back!"
            "ja" -> "$name を見に行かないで、戻ってきて！"
            "ko" -> "$name 보러 가지 마, 돌아와!"
            "zh-TW" -> "不准去看${name}軟體,回來!"
            else -> "不准去看${name}软件,回来!"
        }
    }

    companion object {
        /**
         * With no tag, the default locale's tag is used. Matching is by prefix on the lowercased,
         * hyphenated tag, checked top to bottom, and anything unmatched becomes zh-CN.
         */
        fun forLanguage(tag: String? = null): FocusLockLocalizedCopy {
            val raw = tag ?: Locale.getDefault().toLanguageTag()
            // Underscores become hyphens so Java-style tags such as zh_TW match like zh-TW, and
            // lowercasing lets zh-Hant or ZH-HK match too.
            val normalized = raw.replace('_', '-').lowercase(Locale.ROOT)
            return when {
                // Traditional Chinese is chosen by region or script prefix only, so zh-Hans-HK
                // normalizes to zh-hans-hk, matches none of these and falls through to the zh-CN
                // branch. This branch passes no nudgeChannel, so it takes the constructor default.
                normalized.startsWith("zh-tw") || normalized.startsWith("zh-hk") ||
                    normalized.startsWith("zh-mo") || normalized.startsWith("zh-hant") ->
                    FocusLockLocalizedCopy(
                        language = "zh-TW",
                        title = "你的陪伴角色",
                        subtitle = "先別玩啦，回來陪我一會兒。時間到自動解除；提前解除需支付 100 Telretor 代幣。",
                        primary = "返回 Telretor",
                        secondary = "支付 100 Telretor 代幣提前解除",
                        channel = "角色陪伴",
                    )
                // Any tag starting with en, such as en-GB, selects English.
                normalized.startsWith("en") ->
                    FocusLockLocalizedCopy(
                        language = "en",
                        title = "Your companion",
                        subtitle = "Come spend a little time with me. Apps unblock when time is up. Unblocking early costs 100 Telretor coins.",
                        primary = "Back to Telretor",
                        secondary = "Unblock early · 100 Telretor coins",
                        channel = "Time together",
                        nudgeChannel = "Companion reminders",
                    )
                normalized.startsWith("ja") ->
                    FocusLockLocalizedCopy(
                        language = "ja",
                        title = "あなたのキャラクター",
                        subtitle = "スマホを置いて、少し一緒に過ごそう。時間が来ると自動解除されます。早期解除には100 Hugmiコインが必要です。",
                        primary = "Hugmiに戻る",
                        secondary = "100 Hugmiコインで早期解除",
                        channel = "一緒に過ごす時間",
                        nudgeChannel = "キャラクターからのお知らせ",
                    )
                normalized.startsWith("ko") ->
                    FocusLockLocalizedCopy(
                        language = "ko",
                        title = "나의 캐릭터",
                        subtitle = "휴대폰은 잠시 내려놓고 나와 함께 있어 줘요. 시간이 끝나면 자동 해제돼요. 조기 해제에는 100 Telretor 코인이 필요해요.",
                        primary = "Hugmi로 돌아가기",
                        secondary = "100 Telretor 코인으로 조기 해제",
                        channel = "함께하는 시간",
                        nudgeChannel = "캐릭터 알림",
                    )
                else -> FocusLockLocalizedCopy(
                    language = "zh-CN",
                    title = "你的陪伴角色",
                    subtitle = "先别玩啦，回来陪我一会儿。到时自动解除；提前解除需支付 100 Telretor 代币。",
                    primary = "回到 Telretor",
                    secondary = "支付 100 Telretor 代币提前解除",
                    channel = "角色陪伴",
                    nudgeChannel = "角色提醒",
                )
            }
        }
    }
}
