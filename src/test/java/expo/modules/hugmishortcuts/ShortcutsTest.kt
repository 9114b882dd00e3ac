/*
 * Drives the TelretorShortcuts module through the Host the way the JS app would, with the stub
 * server supplying avatar files. prepareIcon downloads an avatar and returns a key, and an empty
 * string means no icon. requestPin then takes a chat link, a label and that key, and pins the
 * shortcut, updates it, or rejects the input. The assertions read the result back from the
 * ShortcutManager that Robolectric keeps for the app.
 */
package expo.modules.hugmishortcuts

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import com.telretor.host.Host
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {
  private val host = Host()
  private val shortcuts = host.app.getSystemService(ShortcutManager::class.java)
  private val link = "telretor://chat-shortcut?owner=u1&env=https%3A%2F%2Fapi.chat.example&conversation=c_1&character=lin"

  private fun serve(name: String, width: Int, height: Int) {
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    File(host.server.files, "media.cdn.example/avatars/$name").apply { parentFile.mkdirs() }.writeBytes(png.toByteArray())
  }

  /**
   * Returns the key that prepareIcon resolved with; the tests treat an empty string as the
   * refusal.
   */
  private fun prepare(url: String) = host.call("TelretorShortcuts", "prepareIcon", url).value as String

  @Test
  fun supportsPinnedShortcuts() {
    assertEquals(true, host.call("TelretorShortcuts", "isSupported").value)
  }

  @Test
  fun preparesTheAvatarAsASquareIcon() {
    serve("lin.png", 600, 400)
    val key = prepare("https://media.cdn.example/avatars/lin.png")
    assertNotEquals("", key)
    assertEquals("requested", host.call("TelretorShortcuts", "requestPin", link, "Lin", key).value)
    val icon = shortcuts.pinnedShortcuts.single().icon.bitmap
    // The expected edge is the manager's maximum icon width clamped to 48..192. The 600x400 avatar
    // must come back as a square of that size on both sides.
    val size = shortcuts.iconMaxWidth.coerceIn(48, 192)
    assertEquals(size to size, icon.width to icon.height)
  }

  @Test
  fun refusedUrlsMissingFilesAndLargeImagesGiveNoIcon() {
    serve("lin.png", 10, 10)
    // These cases each yield no icon: plain http, another host, a query string, a missing file, a
    // text file posing as a PNG, and a body of 4 MiB plus one byte.
    assertEquals("", prepare("http://media.cdn.example/avatars/lin.png"))
    assertEquals("", prepare("https://cdn.updates.example/avatars/lin.png"))
    assertEquals("", prepare("https://media.cdn.example/avatars/lin.png?size=1"))
    assertEquals("", prepare("https://media.cdn.example/avatars/missing.png"))
    File(host.server.files, "media.cdn.example/avatars/note.png").writeText("not an image")
    assertEquals("", prepare("https://media.cdn.example/avatars/note.png"))
    File(host.server.files, "media.cdn.example/avatars/huge.png").writeBytes(ByteArray(4 * 1024 * 1024 + 1))
    assertEquals("", prepare("https://media.cdn.example/avatars/huge.png"))
  }

  @Test
  fun pinsThenUpdatesTheChatShortcut() {
    assertEquals("requested", host.call("TelretorShortcuts", "requestPin", link, "Lin", "").value)
    val pinned = shortcuts.pinnedShortcuts.single()
    assertEquals(Intent.ACTION_VIEW, pinned.intent!!.action)
    assertEquals(link, pinned.intent!!.data.toString())
    assertEquals("com.telvidor.app.cn.MainActivity", pinned.intent!!.component!!.className)
    // This link has the same parameters in a different order. It is treated as the same shortcut,
    // so the call answers "updated" and relabels the single pinned shortcut instead of adding a
    // second.
    val reordered = "telretor://chat-shortcut?character=lin&conversation=c_1&env=https%3A%2F%2Fapi.chat.example&owner=u1"
    assertEquals("updated", host.call("TelretorShortcuts", "requestPin", reordered, "Lin Yue", "").value)
    assertEquals("Lin Yue", shortcuts.pinnedShortcuts.single().shortLabel)
  }

  @Test
  fun malformedLinksAndLabelsAreRefused() {
    // Every one of these links or labels must be rejected: the wrong path, a fragment, a missing
    // character, a duplicated owner, an owner with an encoded space, a non-https env, a blank
    // label, and a 201-character label.
    for ((url, label) in listOf(
      link.replace("chat-shortcut", "chat") to "Lin",
      "$link#top" to "Lin",
      link.replace("&character=lin", "") to "Lin",
      "$link&owner=u2" to "Lin",
      link.replace("owner=u1", "owner=u%201") to "Lin",
      link.replace("https%3A%2F%2Fapi.chat.example", "ftp%3A%2F%2Fapi.chat.example") to "Lin",
      link to " ",
      link to "x".repeat(201),
    )) assertEquals(url, "rejected", host.call("TelretorShortcuts", "requestPin", url, label, "").status)
    // No rejected request may leave a pinned shortcut behind.
    assertEquals(emptyList<Any>(), shortcuts.pinnedShortcuts)
  }

  @Test
  fun anIconKeyServesOnce() {
    serve("lin.png", 100, 100)
    val key = prepare("https://media.cdn.example/avatars/lin.png")
    host.call("TelretorShortcuts", "requestPin", link, "Lin", key)
    host.call("TelretorShortcuts", "requestPin", link, "Lin", key)
    // The second pin reuses a key the first pin already consumed. The updated shortcut therefore
    // no longer carries a bitmap icon.
    assertNull(shortcuts.pinnedShortcuts.single().icon.takeIf { it.type == android.graphics.drawable.Icon.TYPE_BITMAP })
  }
}
