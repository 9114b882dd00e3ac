/*
 * Checks that OemScrollerRecovery.isPlatformSplineFailure accepts a failure only when its top
 * stack frame is SplineOverScroller.update.
 */
package com.facebook.react.views.scroll

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OemScrollerRecoveryTest {
  /**
   * Builds an ArrayIndexOutOfBoundsException whose stack is exactly the given class and method
   * frames, top frame first.
   */
  private fun failure(vararg frames: Pair<String, String>) = ArrayIndexOutOfBoundsException().apply {
    stackTrace = frames.map { StackTraceElement(it.first, it.second, null, 0) }.toTypedArray()
  }

  @Test
  fun recognizesOnlyAThrowDirectlyInsideSplineUpdate() {
    val spline = "android.widget.OverScroller\$SplineOverScroller"
    assertTrue(OemScrollerRecovery.isPlatformSplineFailure(failure(spline to "update", "android.widget.OverScroller" to "computeScrollOffset")))
    // A frame above update means the throw did not happen directly in it. A different spline
    // method, or an empty stack, is rejected too.
    assertFalse(OemScrollerRecovery.isPlatformSplineFailure(failure("java.util.Arrays" to "copyOf", spline to "update")))
    assertFalse(OemScrollerRecovery.isPlatformSplineFailure(failure(spline to "fling")))
    assertFalse(OemScrollerRecovery.isPlatformSplineFailure(failure()))
  }
}
