/*
 * Resolves theme colors through ThemeResources, from either a Context or a View, and combines two
 * colors with the ColorUtils helpers. The blending methods form a chain: blendViewColors resolves two
 * attributes, fadeColor rescales the alpha of one of them, and overlayColor passes both to
 * ColorUtils.compositeColors.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import resources.ThemeResources;

// Helper class for resolving and blending theme colors

public class ThemeColors {

    /**
     * Returns color attribute or default color setting
     *
     * @param attributeId attribute id
     */
    public static int getAttrOrDefault(Context context, int attributeId, int defaultColor) {
        TypedValue colorValue = ThemeResources.resolve(context, attributeId);
        // A null resolve result yields defaultColor; otherwise the data field is returned as it
        // is.
        return colorValue != null ? colorValue.data : defaultColor;
    }

    /**
     * Returns the color resolved from the given attribute
     *
     * @return color integer
     */
    public static int getResourceByName(Context context, int type, String typeName) {
        return ThemeResources.resolveColor(context, type, typeName);
    }

    /**
     * Returns color attribute of the provided view
     *
     * @param attributeId attribute id
     */
    public static int getViewAttrColor(View view, int attributeId) {
        return ThemeResources.resolveViewColor(view, attributeId);
    }

    /**
     * Returns color attribute of the provided view's context or the default color
     *
     * @param attributeId attribute id
     */
    public static int getViewAttrOrDefault(View view, int attributeId, int defaultColor) {
        return getAttrOrDefault(view.getContext(), attributeId, defaultColor);
    }

    public static int overlayColor(int front, int back) {
        // The arguments reach ColorUtils.compositeColors in reversed order, back first and then front.
        return ColorUtils.compositeColors(back, front);
    }

    public static int fadeColor(int alphaColor, int color, float alpha) {
        // The new alpha is the color's own alpha times the factor, rounded. For example, alpha 255
        // with factor 0.5 gives Math.round(127.5) = 128, and a factor of 0 gives 0.
        return overlayColor(alphaColor, ColorUtils.setAlphaComponent(
                color,
                Math.round(Color.alpha(color) * alpha)));
    }

    public static int blendViewColors(View view, int frontColor, int backColor, float alpha) {
        return fadeColor(getViewAttrColor(view, frontColor), getViewAttrColor(view, backColor), alpha);
    }

}
