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

    // When a WebView is hosted the check returns false, so this always reports the child cannot
    // scroll up and the pull-to-refresh gesture stays available; super is only consulted when no
    // WebView was found.
    boolean isChildOnScreen = checkScrollWithinBoundary();
    if (isChildOnScreen) {
      return super.canChildScrollUp();
    }

    return false;
  }

  /**
   * Logs the root view and the Y-scroll position of the {@link WebView} hosted by this
   * {@link WebviewSwipeRefreshLayout}.
   *
   * @return False while a WebView is hosted, true otherwise.
   */
  public boolean checkScrollWithinBoundary() {
    // The scroll position is read and logged only; it never changes the result, which depends
    // solely on whether a WebView is held.
    if (null != webView) {

      View topmost = webView.getRootView();

      if (topmost != null) {

        Dbg.i("WEBVIEWSWIPE", "topmost wasn't null!");
        Dbg.i("WEBVIEWSWIPE", topmost.toString());
        Dbg.i("WEBVIEWSWIPE", "topmost: " + topmost.getClass().getName());
      }

      int yScrollPosition = webView.getScrollY();
      Dbg.i("WEBVIEWSWIPE", "Scroll position: " + yScrollPosition);

      webView.getScrollY();
      return false;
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
    boolean isChildOnScreen = checkScrollWithinBoundary();
    // With a WebView hosted this always returns false, so the layout never intercepts touches and
    // they all reach the WebView.
    if (isChildOnScreen) {

      // Delegate to the super code to see if it wants to respond
      return super.onInterceptTouchEvent(ev);
    }

    // No need to intercept the touch event as our WebView isn't onscreen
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
