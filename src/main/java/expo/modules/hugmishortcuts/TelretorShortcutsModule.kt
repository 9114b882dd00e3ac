/*
 * Lets JavaScript pin Android home-screen shortcuts that open a specific chat. prepareIcon
 * downloads an avatar, crops and scales it to a square bitmap, and stores it in a small in-memory
 * cache under a random key. requestPin checks a chat URL, builds a launch intent carrying it, and
 * takes the cached bitmap by that key, falling back to the app icon. It then either updates a
 * shortcut that is already pinned or asks the launcher to pin a new one.
 */
package expo.modules.hugmishortcuts

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.LruCache
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max

class TelretorShortcutsModule : Module() {
  /**
   * Holds at most four prepared icons, so a key that is not used soon can be evicted and the
   * shortcut then gets the app icon.
   */
  private val icons = LruCache<String, Bitmap>(4)

  override fun definition() = ModuleDefinition {
    Name("TelretorShortcuts")

    Function("isSupported") {
      // ReactContextがない場合はfalseを返す
      val context = appContext.reactContext ?: return@Function false
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        context.getSystemService(ShortcutManager::class.java).isRequestPinShortcutSupported
    }

    AsyncFunction("prepareIcon") { avatarUrl: String ->
      // ReactContext取得
      val context = appContext.reactContext ?: throw IllegalStateException("Context unavailable")
      
      // 画像サイズ設定
      val size = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Clamps the launcher's icon width to 48..192 pixels; below Android O a fixed 96 is used.
        context.getSystemService(ShortcutManager::class.java).iconMaxWidth.coerceIn(48, 192)
      } else 96
      
      // avatarImage -> bitmap
      val bitmap = avatarBitmap(avatarUrl, size) ?: return@AsyncFunction ""
      val key = UUID.randomUUID().toString()
      icons.put(key, bitmap)
      return@AsyncFunction key
    }

    AsyncFunction("requestPin") { url: String, label: String, iconKey: String ->
      // ReactContext取得
      val context = appContext.reactContext ?: throw IllegalStateException("Context unavailable") 
      
      // Build.VERSION.SDK_INT: Androidのバージョンを取得
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction "unsupported"
      val manager = context.getSystemService(ShortcutManager::class.java)
      if (!manager.isRequestPinShortcutSupported) return@AsyncFunction "unsupported"
      
      // URL解析
      // uri: Uri型のオブジェクト それぞれの部分を取り出したり確認したりできる
      val uri = Uri.parse(url)
      val fields = setOf("owner", "env", "conversation", "character")
      require(uri.scheme == "telretor" && uri.host  =="chat-shortcut" && uri.fragment == null) // requireは条件がfalseの場合例外を投げる
      // The query must have exactly these four names, and each must appear once.
      require(uri.queryParameterNames == fields && fields.all { uri.getQueryParameters(it).size == 1 }) 
      fields.filter { it != "env" }.forEach { name -> 
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(uri.getQueryParameter(name)!!)) }
      require(label.isNotBlank() && label.length <= 200)
      val env = Uri.parse(uri.getQueryParameter("env"))
      // env must be an http or https URL with a host and no user info, query or fragment.
      require(env.scheme in listOf("http", "https") && !env.host.isNullOrBlank() && env.userInfo == null && env.query == null && env.fragment == null)

      // URLから一意のIDを生成
      val id = "chat-" + MessageDigest.getInstance("SHA-256") 
        .digest(fields.sorted().joinToString("\n") { uri.getQueryParameter(it)!! }.toByteArray()) 
        .joinToString("") { "%02x".format(it) }

      // パッケージ名からアプリの起動用Activityを取得する
      val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: throw IllegalStateException("Launcher unavailable")
      // The app's launch intent is reused with ACTION_VIEW and the chat URI so the opened activity
      // receives the link; CLEAR_TOP brings an existing instance forward.
      intent.action = Intent.ACTION_VIEW
      intent.data = uri
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

      // ShortcutManager経由でショートカット登録
      val builder = ShortcutInfo.Builder(context, id)
        .setShortLabel(label)
        .setLongLabel(label)
        .setIntent(intent)
      // Removing the entry makes each icon key single-use.
      val bitmap = icons.remove(iconKey)
      builder.setIcon(if (bitmap != null) Icon.createWithBitmap(bitmap)
        else Icon.createWithResource(context, context.applicationInfo.icon))
      val shortcut = builder.build()
      // Re-enables this ID so that a shortcut disabled earlier can be updated or pinned again.
      manager.enableShortcuts(listOf(id))

      // 登録済みの場合は上書きして「updated」を返し終了
      if (manager.pinnedShortcuts.any { it.id == id }) {
        if (!manager.updateShortcuts(listOf(shortcut))) throw IllegalStateException("Shortcut update failed")
        return@AsyncFunction "updated"
      }

      val state = ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState)
      // Pin requests only go ahead while the app is in the foreground.
      if (state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) throw IllegalStateException("App is not in foreground")
      if (manager.requestPinShortcut(shortcut, null)) 
      "requested" else "unsupported"
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * Returns null on any failure, including a blank value, a URL rejected by ShortcutIconSource, a
   * non-200 response or undecodable data.
   */
  private fun avatarBitmap(value: String, size: Int): Bitmap? {
    if (value.isBlank()) return null
    var connection: HttpURLConnection? = null
    return try {
      val normalizedValue = ShortcutIconSource.normalizedUrl(value) ?: return null
      connection = (normalizedValue.openConnection() as HttpURLConnection).apply {
        // Redirects are not followed, so a 3xx response ends in null.
        instanceFollowRedirects = false
        connectTimeout = 4000
        readTimeout = 4000
      }
      if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
      val bytes = connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
          val read = input.read(buffer).takeIf { it != -1 } ?: break
          // Caps the body at 4 MiB and gives up rather than truncating.
          if (output.size() + read > 4 * 1024 * 1024) return null
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // Decodes only the bounds, so the size is read without allocating pixels.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
      val dimension = max(bounds.outWidth, bounds.outHeight)
      // Picks the smallest power of two that keeps the longer side at most twice the target, e.g.
      // 1000 px with size 192 gives 4, decoding about 250 px.
      val scale = generateSequence(1) { it * 2 }.first { dimension / it <= size * 2 }
      val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = scale })
        ?: return null
      val edge = minOf(decoded.width, decoded.height)
      // Center-crops to a square, e.g. 250x180 keeps 180x180 starting at x=35.
      val cropped = Bitmap.createBitmap(decoded, (decoded.width - edge) / 2, (decoded.height - edge) / 2, edge, edge)
      Bitmap.createScaledBitmap(cropped, size, size, true)
    } catch (_: Exception) {
      null
    } finally {
      // Runs on early returns too, so the connection is always closed.
      connection?.disconnect()
    }
  }
}
