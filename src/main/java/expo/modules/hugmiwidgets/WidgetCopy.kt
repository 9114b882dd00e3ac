/*
 * Holds the localized texts that the widgets show. The unread and streak texts are built by
 * functions that take a count. forLanguage picks one set by prefix-matching a language tag:
 * Traditional Chinese tags first, then Japanese, Korean and English. Every other tag gets
 * Simplified Chinese.
 */
package expo.modules.hugmiwidgets

/**
 * unread and streak are functions of the count, so each language can place the number where its
 * grammar needs it.
 */
internal data class WidgetCopy(
  val inboxTitle: String,
  val empty: String,
  val unread: (Int) -> String,
  val openStart: String,
  val viewAll: String,
  val chooseCharacter: String,
  val streak: (Int) -> String,
  val completed: String,
  val prompt: String,
  val chatPrompt: String,
  val chatAction: String
) {
  companion object {
    /**
     * Order matters here. The zh-TW, zh-HK and zh-Hant tests come first, so zh-CN or zh-Hans reach
     * the else branch. startsWith is case-sensitive by default, so tags such as "EN" or "zh-tw"
     * also land in the else branch.
     */
    fun forLanguage(language: String): WidgetCopy = when {
      language.startsWith("zh-TW") ||
        language.startsWith("zh-HK") ||
        language.startsWith("zh-Hant") -> WidgetCopy(
        inboxTitle = "聊天收件匣",
        empty = "還沒有新的聊天",
        unread = { "$it 則未讀" },
        openStart = "開啟 Telretor 開始聊天  ›",
        viewAll = "查看所有聊天  ›",
        chooseCharacter = "選擇一位角色",
        streak = { "連續陪伴 $it 天" },
        completed = "今天已點亮",
        prompt = "今天聊一句，繼續點亮",
        chatPrompt = "和 TA 聊聊",
        chatAction = "聊天"
      )
      language.startsWith("ja") -> WidgetCopy(
        inboxTitle = "チャット受信箱",
        empty = "新しいチャットはありません",
        unread = { "未読 $it 件" },
        openStart = "Hugmiを開いてチャットを開始  ›",
        viewAll = "すべてのチャットを見る  ›",
        chooseCharacter = "キャラクターを選択",
        streak = { "$it 日連続" },
        completed = "今日は点灯済み",
        prompt = "今日も話して連続記録を更新",
        chatPrompt = "話しかけてみる",
        chatAction = "チャット"
      )
      language.startsWith("ko") -> WidgetCopy(
        inboxTitle = "채팅 받은편지함",
        empty = "새 대화가 없어요",
        unread = { "읽지 않은 메시지 ${it}개" },
        openStart = "Hugmi를 열고 대화 시작  ›",
        viewAll = "모든 대화 보기  ›",
        chooseCharacter = "캐릭터 선택",
        streak = { "${it}일 연속" },
        completed = "오늘 불을 밝혔어요",
        prompt = "오늘 한마디하고 계속 밝혀 보세요",
        chatPrompt = "TA와 대화하기",
        chatAction = "채팅"
      )
      // For example, a count of 3 gives "3 unread" and "3-day streak".
      language.startsWith("en") -> WidgetCopy(
        inboxTitle = "Chat inbox",
        empty = "No new chats yet",
        unread = { "$it unread" },
        openStart = "Open Telretor to start chatting  ›",
        viewAll = "View all chats  ›",
        chooseCharacter = "Choose a character",
        streak = { "${it}-day streak" },
        completed = "Lit today",
        prompt = "Chat today to keep it lit",
        chatPrompt = "Chat with them",
        chatAction = "Chat"
      )
      else -> WidgetCopy(
        inboxTitle = "聊天收件箱",
        empty = "还没有新的聊天",
        unread = { "$it 条未读" },
        openStart = "打开 Telretor 开始聊天  ›",
        viewAll = "查看全部聊天  ›",
        chooseCharacter = "选择一个角色",
        streak = { "连续陪伴 $it 天" },
        completed = "今天已点亮",
        prompt = "今天聊一句，继续点亮",
        chatPrompt = "和 TA 聊聊",
        chatAction = "聊天"
      )
    }
  }
}
