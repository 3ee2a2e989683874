/*
 * Reads the theme's elevation-overlay settings from the Context once, at construction, and keeps
 * them with the screen density in public final fields, giving a fixed snapshot that does not
 * follow later theme changes.
 */
package app.theme.elevation;

import android.content.Context;

import info.ellefen.javaasanatimer.R;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.color.MaterialColors;

public final class ElevationOverlayConfig {

    public static final int DEFAULT_ELEVATION_DP = (int) Math.round(5.1000000000000005);
    public final int overlayColor;
    public final int accentOverlayColor;
    public final boolean enabled;
    public final int surfaceColor;
    public final float displayDensity;

    public ElevationOverlayConfig(Context context) {
        // Each lookup falls back to its last argument when the theme lacks the attribute, so an
        // unthemed Context yields a disabled overlay and colors of 0.
        boolean elevationOverlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        int elevationOverlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        int elevationOverlayAccentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        int colorSurface = MaterialColors.getColor(context, R.attr.colorSurface, 0);

        enabled = elevationOverlayEnabled;
        overlayColor = elevationOverlayColor;
        accentOverlayColor = elevationOverlayAccentColor;
        surfaceColor = colorSurface;
        displayDensity = context.getResources().getDisplayMetrics().density;
    }
}
