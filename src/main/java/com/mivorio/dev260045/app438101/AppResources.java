package com.mivorio.dev260045.app438101;

/**
 * The styleables the app's own views read (declared in res/values/attrs.xml).
 */
final class AppResources {
	private AppResources() {
	}

	static final class Styleables {
		/**
		 * Each constant is the generated R.styleable array itself, so attribute indexes come from
		 * R.styleable too.
		 */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleables() {
		}
	}
}
