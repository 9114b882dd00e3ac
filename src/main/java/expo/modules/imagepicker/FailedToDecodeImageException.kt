/*
 * Defines a coded exception that carries a fixed image-decoding failure message along with its
 * underlying cause.
 */
package expo.modules.imagepicker

import expo.modules.kotlin.exception.CodedException

internal class FailedToDecodeImageException(cause: Throwable) : CodedException("Failed to decode the selected image", cause)
