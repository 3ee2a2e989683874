/*
 * Runs under Robolectric to check two Material helpers against real themes. ElevationOverlayConfig
 * takes its enabled flag, colours and display density from a themed context. ChipOutlineProvider
 * shapes a chip's outline from the bounds of the chip's drawable. themed wraps the test
 * application in a ContextThemeWrapper so that each check can pick its own theme.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chip.ChipOutlineProvider;
import app.theme.elevation.ElevationOverlayConfig;

@RunWith(RobolectricTestRunner.class)
public class MaterialPartsTest {
    static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void elevationOverlayReadsTheTheme() {
        // The dark MaterialComponents theme turns the overlay on, with a white overlay colour and
        // a dark surface colour, and the density is taken from the application's display metrics.
        ElevationOverlayConfig dark = new ElevationOverlayConfig(themed(com.google.android.material.R.style.Theme_MaterialComponents));
        assertTrue(dark.enabled);
        assertEquals(Color.WHITE, dark.overlayColor);
        assertEquals(0xFF121212, dark.surfaceColor);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density, dark.displayDensity, 0f);
        // The light variant leaves the overlay off, with a black overlay colour and a white
        // surface colour.
        ElevationOverlayConfig light = new ElevationOverlayConfig(themed(com.google.android.material.R.style.Theme_MaterialComponents_Light));
        assertFalse(light.enabled);
        assertEquals(Color.BLACK, light.overlayColor);
        assertEquals(Color.WHITE, light.surfaceColor);
        // The plain platform theme defines none of these attributes, so the overlay is off and all
        // three colours come back as 0.
        ElevationOverlayConfig plain = new ElevationOverlayConfig(themed(android.R.style.Theme));
        assertFalse(plain.enabled);
        assertEquals(0, plain.overlayColor);
        assertEquals(0, plain.accentOverlayColor);
        assertEquals(0, plain.surfaceColor);
    }

    @Test
    public void chipOutlineFollowsItsDrawable() {
        // A one-element array lets the anonymous subclass read a flag that the test flips later,
        // since a captured local must be effectively final.
        boolean[] withoutDrawable = {false};
        Chip chip = new Chip(themed(com.google.android.material.R.style.Theme_MaterialComponents_Light)) {
            @Override
            public Drawable getChipDrawable() {
                return withoutDrawable[0] ? null : super.getChipDrawable();
            }
        };
        // Bounds of 100 by 40 give a rectangular outline, and the asserted radius of 20 is half
        // the height.
        chip.getChipDrawable().setBounds(0, 0, 100, 40);
        Outline outline = new Outline();
        new ChipOutlineProvider(chip).getOutline(chip, outline);
        Rect rect = new Rect();
        assertTrue(outline.getRect(rect));
        assertEquals(new Rect(0, 0, 100, 40), rect);
        assertEquals(20f, outline.getRadius(), 0f);

        // With no drawable the provider sets alpha to 0; alpha is first set to 0.5, so the 0 can
        // only come from the provider.
        withoutDrawable[0] = true;
        outline.setAlpha(0.5f);
        new ChipOutlineProvider(chip).getOutline(chip, outline);
        assertEquals(0f, outline.getAlpha(), 0f);
    }
}
