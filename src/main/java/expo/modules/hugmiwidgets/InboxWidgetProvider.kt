package expo.modules.hugmiwidgets

/**
 * Only supplies the "inbox" argument; all behaviour comes from TelretorWidgetProvider.
 */
class InboxWidgetProvider : TelretorWidgetProvider("inbox")
