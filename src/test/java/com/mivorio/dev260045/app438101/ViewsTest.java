/*
 * Robolectric tests, run with native graphics, for the app's custom views. Each test builds a view
 * from the activity and an attribute set, then drives it through the real paths a window would
 * use: inset dispatch, layout and drawing into a bitmap, touch events or item decoration passes.
 * Results are checked through pixels, scroll positions, public state, or fields read by name
 * through reflection. The shared layout helper must run before any check that depends on size or
 * children, such as drawing or getChildAt.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh activity to use
	 * as its context.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * EXACTLY specs force the view to the given size whatever its content wants, and layout puts
	 * it at the origin so bitmap pixels match view coordinates.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void scrimsCoverTheInsets() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		// All three layouts are built from the same red insetForeground set and must pass the same
		// checks.
		ViewGroup[] scrims = {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs),
				new ScrimInsetsRelativeLayout(activity, attrs)};
		for (ViewGroup scrim : scrims) {
			// the system hands the window insets down; the scrim takes them
			WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 5)).build();
			assertTrue(scrim.dispatchApplyWindowInsets(insets).isConsumed());
			// The view must not be marked willNotDraw after taking insets; otherwise draw() would
			// skip onDraw and no scrim would appear.
			assertFalse(scrim.willNotDraw());
			layout(scrim, 100, 100);
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			scrim.draw(new Canvas(bitmap));
			// Insets of 10 on top and 5 on the bottom of a 100 px view give bands 0..10 and
			// 95..100. That puts y=5 and y=97 inside the scrim, while y=50 stays transparent.
			assertEquals(Color.RED, bitmap.getPixel(50, 5));
			assertEquals(Color.RED, bitmap.getPixel(50, 97));
			assertEquals(0, bitmap.getPixel(50, 50));
		}
	}

	@Test
	public void tintFollowsTheState() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
		TintableImageView image = new TintableImageView(activity, attrs);
		// The tint attribute becomes an SRC_IN filter in green, and passing a null tint later
		// removes the filter.
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), image.getColorFilter());
		image.setTint(null, PorterDuff.Mode.SRC_IN);
		assertEquals(null, image.getColorFilter());
	}

	@Test
	public void slidingPanelReadsItsDurationAndHidesAfterTheFade() {
		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// The duration attribute is read by its field name, checking that the parsed value, not a
		// default, was stored.
		assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
		assertNotNull(ReflectionHelpers.getField(panel, "fadeAnimation"));
		// Calling the listener directly stands for the fade ending, without running an animation.
		panel.animationListener.onAnimationEnd(null);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void scrollingTextStaysFocused() {
		ScrollingTextView text = new ScrollingTextView(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.ellipsize, "marquee").build());
		// The view reports itself focused without holding real focus in the window.
		assertFalse(text.hasFocus());
		assertTrue(text.isFocused());
	}

	@Test
	public void maxTextureSizeIsReadOnce() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
		assertFalse(layout.willNotDraw());
		// This canvas claims hardware acceleration and reports fixed bitmap limits, so onDraw has
		// something to read.
		layout.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 2048; }
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// Once the limits are stored, the layout turns its own drawing off, so onDraw does not run
		// again.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void webViewHandsUnusedScrollToItsParent() {
		NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
		NestedScrollView parent = new NestedScrollView(activity);
		FrameLayout content = new FrameLayout(activity);
		content.addView(web, new FrameLayout.LayoutParams(100, 1000));
		parent.addView(content);
		// Content is 1000 px tall inside a 200 px parent, so the parent can scroll. Scrolling it
		// to 50 leaves 50 px to scroll back toward the top.
		layout(parent, 100, 200);
		parent.scrollTo(0, 50);

		// the web view's engine reads each move after taking a new event of its own, as a real one does
		final float[] movedY = new float[1];
		// The provider is wrapped so getViewDelegate returns the engine proxy. That proxy records
		// each ACTION_MOVE y and then forwards every call to the real delegate.
		final Object provider = ReflectionHelpers.getField(web, "mProvider");
		final Object delegate = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
		Class<?> delegateType = delegate.getClass().getInterfaces()[0];
		final Object engine = Proxy.newProxyInstance(delegateType.getClassLoader(), new Class<?>[]{delegateType}, (proxy, method, args) -> {
			if (method.getName().equals("onTouchEvent") && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_MOVE) {
				// This event is obtained and dropped, imitating the engine's own allocation just
				// before it reads the event it was handed.
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				movedY[0] = ((MotionEvent) args[0]).getY();
			}
			return method.invoke(delegate, args);
		});
		Class<?> providerType = provider.getClass().getInterfaces()[0];
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[]{providerType},
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? engine : method.invoke(provider, args)));

		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN starts the nested scroll, which is what links the web view to the parent.
		web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		assertTrue(web.hasNestedScrollingParent());
		// the finger moves down 20 px; the page is at its top, so the parent scrolls back instead
		web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 120, 0));
		// A 20 px downward move at the page top is passed on to the parent, whose scroll goes from
		// 50 to 30.
		assertEquals(30, parent.getScrollY());
		// the engine reads the move where the finger is, not the event it took after
		assertEquals(120f, movedY[0], 0f);
		web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 120, 0));
		// ACTION_UP ends the nested scroll, so the parent link is dropped.
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void dividersGoOnlyWhereHoldersAskForThem() {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) { return new Holder(new View(activity)); }
			// Only position 1 asks for a divider, so the offsets below show which items the
			// decoration skips.
			@Override public void onBindViewHolder(Holder holder, int position) { holder.divider = position == 1; }
			@Override public int getItemCount() { return 3; }
		});
		layout(list, 100, 300);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider, "@android:drawable/btn_default").build();
		Drawable divider = activity.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider}).getDrawable(0);
		// The drawable's width and height differ, so the checks can tell which dimension the
		// decoration used.
		assertNotEquals(divider.getIntrinsicWidth(), divider.getIntrinsicHeight());

		SelectiveDividerItemDecoration vertical = new SelectiveDividerItemDecoration(activity, attrs, LinearLayoutManager.VERTICAL);
		Rect[] offsets = {new Rect(), new Rect(), new Rect()};
		for (int i = 0; i < 3; i++) {
			vertical.getItemOffsets(offsets[i], list.getChildAt(i), list, null);
		}
		assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
		// Item 1, the one holder asking, gets the divider height plus 16 twice above it. Item 2
		// gets only 16 below, and item 0 gets nothing.
		assertEquals(new Rect(0, 16 + 16 + divider.getIntrinsicHeight(), 0, 0), offsets[1]);
		assertEquals(new Rect(0, 0, 0, 16), offsets[2]);

		// drawn across the list, a horizontal divider is as wide as the drawable
		SelectiveDividerItemDecoration horizontal = new SelectiveDividerItemDecoration(activity, attrs, LinearLayoutManager.HORIZONTAL);
		horizontal.onDraw(new Canvas(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)), list, null);
		Drawable drawn = ReflectionHelpers.getField(horizontal, "divider");
		// For the horizontal orientation, the drawn bounds take the intrinsic width rather than
		// the list's size.
		assertEquals(divider.getIntrinsicWidth(), drawn.getBounds().width());
	}

	/**
	 * The decoration asks each holder through DividerAware, and the adapter sets the flag at bind
	 * time.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
		boolean divider;

		Holder(View view) {
			super(view);
		}

		@Override
		public boolean isDividerEnabled() {
			return divider;
		}
	}
}
