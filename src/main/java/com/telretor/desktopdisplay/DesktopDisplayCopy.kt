/*
 * Supplies the user-facing text for the desktop display feature as one of five language bundles,
 * chosen from a language tag. A caller gets a bundle from forLanguage and reads its fields for
 * error messages, startup status, the notification channel and content, and the stop action. Each
 * call builds a new instance and keeps no shared state.
 */
package com.telretor.desktopdisplay

import java.util.Locale

/**
 * Each field holds one finished string, so callers neither format nor translate anything. Because
 * this is a data class, two bundles built by the same branch compare equal.
 */
internal data class DesktopDisplayCopy(
    val invalidDuration: String,
    val missingSessionId: String,
    val disabled: String,
    val permission: String,
    val starting: String,
    val timeout: String,
    val cancelled: String,
    val permissionClosed: String,
    val channel: String,
    val notificationTitle: String,
    val notificationBody: String,
    val stop: String,
    val startFailed: String,
    val stopped: String,
    val closeDescription: String,
) {
    companion object {
        /**
         * Picks a bundle by prefix match on the tag and never throws. Any tag that matches no
         * branch gets the simplified Chinese bundle, so a result is always returned.
         */
        fun forLanguage(language: String?): DesktopDisplayCopy {
            // A null language falls back to the device's default locale in BCP 47 form. For
            // example, a US English default gives "en-US", which then takes the English branch.
            val tag = language ?: Locale.getDefault().toLanguageTag()
            // Branches are tested from top to bottom, and String.startsWith is case-sensitive, so
            // "zh-tw" misses the first branch and lands in else.
            return when {
                // Traditional Chinese is tested first because every other zh tag falls to the
                // simplified Chinese else branch. "zh-Hant-TW" matches through its zh-Hant prefix,
                // while "zh-CN", "zh" and "zh-Hans" fall through.
                tag.startsWith("zh-TW") || tag.startsWith("zh-HK") || tag.startsWith("zh-Hant") ->
                    DesktopDisplayCopy(
                        invalidDuration = "展示時長必須介於 1 秒與 2 小時之間",
                        missingSessionId = "缺少 sessionId",
                        disabled = "目前的原生版本未啟用桌面展示實驗",
                        permission = "請先允許顯示在其他應用程式上層",
                        starting = "正在啟動，請稍候",
                        timeout = "浮動視窗啟動逾時",
                        cancelled = "桌面展示啟動已取消",
                        permissionClosed = "浮動視窗權限已關閉",
                        channel = "桌面角色展示",
                        notificationTitle = "Telretor · 桌面展示",
                        notificationBody = "點選返回 Telretor，或停止展示",
                        stop = "停止展示",
                        startFailed = "浮動視窗啟動失敗",
                        stopped = "桌面展示已停止",
                        closeDescription = "停止桌面展示",
                    )
                // Any tag starting with ja, such as "ja-JP", selects Japanese.
                tag.startsWith("ja") -> DesktopDisplayCopy(
                    invalidDuration = "表示時間は1秒から2時間の間で指定してください",
                    missingSessionId = "sessionIdがありません",
                    disabled = "このネイティブ版ではデスクトップ表示が有効になっていません",
                    permission = "他のアプリの上に表示する権限を先に許可してください",
                    starting = "起動しています。しばらくお待ちください",
                    timeout = "フローティング表示の起動がタイムアウトしました",
                    cancelled = "デスクトップ表示の起動をキャンセルしました",
                    permissionClosed = "フローティング表示の権限が無効になりました",
                    channel = "キャラクターのデスクトップ表示",
                    notificationTitle = "Telretor · デスクトップ表示",
                    notificationBody = "タップしてHugmiに戻るか、表示を停止します",
                    stop = "表示を停止",
                    startFailed = "フローティング表示を開始できませんでした",
                    stopped = "デスクトップ表示を停止しました",
                    closeDescription = "デスクトップ表示を停止",
                )
                // Korean is chosen for tags like "ko-KR".
                tag.startsWith("ko") -> DesktopDisplayCopy(
                    invalidDuration = "표시 시간은 1초에서 2시간 사이여야 해요",
                    missingSessionId = "sessionId가 없어요",
                    disabled = "이 네이티브 빌드에는 데스크톱 표시 기능이 활성화되어 있지 않아요",
                    permission = "먼저 다른 앱 위에 표시 권한을 허용해 주세요",
                    starting = "시작하는 중이에요. 잠시 기다려 주세요",
                    timeout = "플로팅 창 시작 시간이 초과되었어요",
                    cancelled = "데스크톱 표시 시작을 취소했어요",
                    permissionClosed = "플로팅 창 권한이 꺼졌어요",
                    channel = "데스크톱 캐릭터 표시",
                    notificationTitle = "Telretor · 데스크톱 표시",
                    notificationBody = "탭하여 Hugmi로 돌아가거나 표시를 중지하세요",
                    stop = "표시 중지",
                    startFailed = "플로팅 창을 시작하지 못했어요",
                    stopped = "데스크톱 표시를 중지했어요",
                    closeDescription = "데스크톱 표시 중지",
                )
                // English is chosen for any tag starting with en, such as "en-GB". Tags in
                // unlisted languages, like "fr-FR", skip this branch and reach the simplified
                // Chinese default below.
                tag.startsWith("en") -> DesktopDisplayCopy(
                    invalidDuration = "Display duration must be between 1 second and 2 hours",
                    missingSessionId = "sessionId is missing",
                    disabled = "Desktop display is not enabled in this native build",
                    permission = "Allow display over other apps first",
                    starting = "Starting. Please wait",
                    timeout = "Floating display timed out while starting",
                    cancelled = "Desktop display startup was cancelled",
                    permissionClosed = "Display over other apps permission was turned off",
                    channel = "Desktop character display",
                    notificationTitle = "Telretor · Desktop display",
                    notificationBody = "Tap to return to Telretor, or stop displaying",
                    stop = "Stop display",
                    startFailed = "Could not start the floating display",
                    stopped = "Desktop display stopped",
                    closeDescription = "Stop desktop display",
                )
                else -> DesktopDisplayCopy(
                    invalidDuration = "展示时长必须在 1 秒到 2 小时之间",
                    missingSessionId = "sessionId 缺失",
                    disabled = "当前原生包未启用桌面展示实验",
                    permission = "请先允许显示在其他应用上层",
                    starting = "正在启动，请稍候",
                    timeout = "悬浮窗启动超时",
                    cancelled = "桌面展示启动已取消",
                    permissionClosed = "悬浮窗权限已关闭",
                    channel = "桌面角色展示",
                    notificationTitle = "Telretor · 桌面展示",
                    notificationBody = "点击返回 Telretor，或停止展示",
                    stop = "停止展示",
                    startFailed = "悬浮窗启动失败",
                    stopped = "桌面展示已停止",
                    closeDescription = "停止桌面展示",
                )
            }
        }
    }
}
