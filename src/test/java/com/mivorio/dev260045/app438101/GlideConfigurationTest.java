/*
 * Builds the application's Glide singleton under Robolectric and checks which decode format that
 * instance ends up holding.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideDecodesInFullColour() {
		// Glide finds the module in the manifest; its default would be PREFER_RGB_565
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Reflection reaches getDecodeFormat whatever its visibility, so renaming that method
		// fails this test when it runs rather than when it compiles.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
	}
}
