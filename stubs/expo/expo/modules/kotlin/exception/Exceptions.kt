// Stand-in for the Expo modules API (expo.modules.kotlin): the errors the modules throw by name.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost")
}
