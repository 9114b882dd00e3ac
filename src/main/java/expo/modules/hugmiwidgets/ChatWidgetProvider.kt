/*
 * Declares the chat widget by passing chat to TelretorWidgetProvider.
 */
package expo.modules.hugmiwidgets

class ChatWidgetProvider : TelretorWidgetProvider("chat")
