package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.Dbg;

/**
 * A custom {@link SwipeRefreshLayout} hosting a {@link WebView} that only lets the default
 * swipe handling run when {@link #checkScrollWithinBoundary()} allows it.
 */
public class WebviewSwipeRefreshLayout extends SwipeRefreshLayout {

  private WebView webView;

  /**
   * Instantiates a new instance of a WebviewSwipeRefreshLayout from a Context object.
   *
   * @param context The Context to create the Layout in, used by Android internals.
   */
  public WebviewSwipeRefreshLayout(Context context) {
    super(context);
  }

  @Override
  public boolean canChildScrollUp() {

    // While a hosted WebView is scrolled down from its top the check returns false and this
    // reports that the child cannot scroll up; at the top, or when no WebView was found, super
    // decides.
    boolean isAtTop = checkScrollWithinBoundary();
    if (isAtTop) {
      return super.canChildScrollUp();
    }

    return false;
  }

  /**
   * Logs the root view and the Y-scroll position of the {@link WebView} hosted by this
   * {@link WebviewSwipeRefreshLayout}.
   *
   * @return Whether the hosted WebView is scrolled to its top; true when none is hosted.
   */
  public boolean checkScrollWithinBoundary() {
    // The result is whether the WebView's scroll position is at its top.
    if (null != webView) {

      View topmost = webView.getRootView();

      if (topmost != null) {

        Dbg.i("WEBVIEWSWIPE", "topmost wasn't null!");
        Dbg.i("WEBVIEWSWIPE", topmost.toString());
        Dbg.i("WEBVIEWSWIPE", "topmost: " + topmost.getClass().getName());
      }

      int yScrollPosition = webView.getScrollY();
      Dbg.i("WEBVIEWSWIPE", "Scroll position: " + yScrollPosition);

      return yScrollPosition == 0;
    }

    return true;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // We assume that our current first child is the WebView we want to listen to.
    if (null == webView && getChildCount() > 0) {
      if (getChildAt(0) instanceof WebView) {
        webView = (WebView) getChildAt(0);
      } else {
        Dbg.e("WEBVIEWSWIPE", "Child at position 0 is not a WebView. Aborting.");
      }
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // Fail fast if our WebView's scroll is not at the head
    boolean isAtTop = checkScrollWithinBoundary();
    // While the hosted WebView is scrolled down from its top this is false, so the layout does not
    // intercept and the touches reach the WebView.
    if (isAtTop) {

      // Delegate to the super code to see if it wants to respond
      return super.onInterceptTouchEvent(ev);
    }

    // No need to intercept the touch event as our WebView isn't scrolled to its top
    return false;
  }

  /**
   * Supplies the WebView directly instead of relying on the first child found when attached.
   */
  public WebviewSwipeRefreshLayout(Context context, WebView webView) {
    super(context);

    // In the layout editor no WebView is kept, so the checks behave as if none were hosted.
    if (isInEditMode()) {
      return;
    }

    this.webView = webView;
  }

  /**
   * Instantiates a new instance of a WebviewSwipeRefreshLayout from a Context object and
   * an AttributeSet obtained from parsing an Android resource (XML).
   *
   * @param context The Context to create the Layout in, used by Android internals.
   * @param attrs   An AttributeSet of any custom Android XML resource attributes to
   *                apply to the Layout.
   */
  public WebviewSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);


  }
}
