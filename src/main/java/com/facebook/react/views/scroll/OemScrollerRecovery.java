/*
 * Decides whether an array-index exception came from the platform spline scroller's update step by
 * checking only the top frame of its stack trace.
 */
package com.facebook.react.views.scroll;

/**
 * Recognizes an {@link ArrayIndexOutOfBoundsException} thrown directly by the platform {@code
 * android.widget.OverScroller.SplineOverScroller#update()}.
 */
final class OemScrollerRecovery {

  private OemScrollerRecovery() {}

  static boolean isPlatformSplineFailure(ArrayIndexOutOfBoundsException e) {
    StackTraceElement[] stack = e.getStackTrace();
    // A stack trace can be empty, and with no top frame there is nothing to match.
    if (stack.length == 0) {
      return false;
    }
    StackTraceElement top = stack[0];
    return top.getClassName().equals("android.widget.OverScroller$SplineOverScroller")
        && top.getMethodName().equals("update");
  }
}
