// Stand-in for the Expo modules API (expo.modules.kotlin): an error with the code JS receives.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  /** Without a given code, the class name gives it: FailedToDecodeImageException gives ERR_FAILED_TO_DECODE_IMAGE. */
  val code: String = code ?: "ERR_" + javaClass.simpleName.removeSuffix("Exception")
    .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()

  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)
}
