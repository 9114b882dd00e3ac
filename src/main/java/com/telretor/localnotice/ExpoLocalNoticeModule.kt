/*
 * Bridges JavaScript calls to two Android notification paths: the reply notice handled by
 * DomesticReplyNoticeService and a settings preview run by the LocalNoticeService foreground
 * service. Lifecycle hooks pass app foreground and background changes to the reply notice service,
 * and destroying the module cancels the reply notice. Calls that start something need the current
 * Activity, while the rest use the React context. Each call returns a fallback when its context is
 * missing. The async calls run on the main queue.
 */
package com.telretor.localnotice

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoLocalNoticeModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ExpoLocalNotice")

        // 앱의 포그라운드/백그라운드 전환을 답장 알림 서비스에 알린다.
        onActivityEntersBackground {
            DomesticReplyNoticeService.enteredBackground()
        }
        onActivityEntersForeground {
            // The foreground hook needs a context, so it is skipped silently while the React
            // context is null; the background hook needs none.
            val ctx = appContext.reactContext ?: return@onActivityEntersForeground
            DomesticReplyNoticeService.enteredForeground(ctx)
        }
        // 모듈 종료 시 답장 알림을 정리한다.
        onDestroy {
            val ctx = appContext.reactContext ?: return@onDestroy
            // Passes false for the same flag that cancelReplyNotice exposes to JavaScript as
            // stopService.
            DomesticReplyNoticeService.cancel(ctx, false)
        }

        // 답장 알림 기능을 이 빌드에서 쓸 수 있는지 여부.
        Function("isReplyNoticeAvailable") {
            val ctx = appContext.reactContext ?: return@Function false
            DomesticReplyNoticeService.isAvailable(ctx)
        }

        // 현재 액티비티가 있을 때 답장 알림을 시작한다.
        AsyncFunction("startReplyNotice") { request: DomesticReplyNoticeRequest ->
            val ctx = appContext.currentActivity ?: return@AsyncFunction false
            // Resolves with whatever start returns, or with false when no Activity is attached.
            DomesticReplyNoticeService.start(ctx, request)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("cancelReplyNotice") { stopService: Boolean ->
            val ctx = appContext.reactContext ?: return@AsyncFunction
            // Resolves with no value in every case, including when the context is missing.
            DomesticReplyNoticeService.cancel(ctx, stopService)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("completeReplyNotice") { sealedBody: String ->
            val ctx = appContext.reactContext ?: return@AsyncFunction
            DomesticReplyNoticeService.complete(ctx, sealedBody)
        }.runOnQueue(Queues.MAIN)

        // Whether the LocalNotice foreground service is declared and enabled for this app.
        Function("isAvailable") {
            val ctx = appContext.reactContext ?: return@Function false
            // Below API 26 (Oreo) this reports false, because notification channels and
            // startForegroundService only exist from that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function false
            try {
                val component = ComponentName(ctx, LocalNoticeService::class.java)
                // getServiceInfo throws NameNotFoundException when the manifest does not declare
                // the service, which maps to false.
                val info = ctx.packageManager.getServiceInfo(component, 0)
                info.enabled
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        // Settings preview: starts the LocalNotice foreground service unless
        // notifications are blocked or the preview channel is switched off.
        AsyncFunction("startPreview") { preview: LocalNoticePreview ->
            val ctx = appContext.currentActivity ?: return@AsyncFunction "inactive"
            // The results are "inactive" with no Activity or below API 26, "blocked" when
            // notifications are off, and "started" otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction "inactive"
            LocalNoticeService.createChannels(ctx, preview.channelName)
            val manager = ctx.getSystemService(NotificationManager::class.java)
            if (!manager.areNotificationsEnabled()) return@AsyncFunction "blocked"
            // Channels are created first so this lookup can find the channel; a null channel does
            // not block the preview.
            val ch = manager.getNotificationChannel(LocalNoticeService.MESSAGE_CHANNEL)
            if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) {
                return@AsyncFunction "blocked"
            }

            // Each preview field travels as a string-keyed extra, so the service must read the
            // same keys.
            val intent = Intent(ctx, LocalNoticeService::class.java)
            intent.putExtra("role", preview.roleName)
            intent.putExtra("body", preview.body)
            intent.putExtra("channel", preview.channelName)
            intent.putExtra("running", preview.runningTitle)
            intent.putExtra("stop", preview.stopLabel)
            intent.putExtra("avatar", preview.avatarPath)
            intent.putExtra("conversation", preview.conversationId)
            // Android requires a service started this way to call startForeground soon after it
            // starts.
            ctx.startForegroundService(intent)
            "started"
        }
    }
}
