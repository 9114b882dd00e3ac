package expo.modules.hugmiwidgets

/**
 * Only supplies the "streak" argument; all behaviour comes from TelretorWidgetProvider.
 */
class StreakWidgetProvider : TelretorWidgetProvider("streak")
