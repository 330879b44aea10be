/*
 * TypeEvaluator for packed ARGB ints, for use when animating colors. One stateless instance is
 * shared through getInstance.
 */
package unnamed;

import android.animation.TypeEvaluator;

public final class GammaColorEvaluator implements TypeEvaluator {
    private static final GammaColorEvaluator INSTANCE = new GammaColorEvaluator();

    // Interpolates the color channels in linear space (gamma 2.2) and converts the result back.
    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        Integer startColor = (Integer) startValue;
        Integer endColor = (Integer) endValue;
        // The right shift keeps the sign, so & 255 is required: for 0xFF000000, >> 24 gives -1 and
        // masking turns it into 255.
        float alpha = (float) (startColor.intValue() >> 24 & 255);
        float red = (float) (startColor.intValue() >> 16 & 255);
        float green = (float) (startColor.intValue() >> 8 & 255);
        float blue = (float) (startColor.intValue() & 255);
        float endAlpha = (float) (endColor.intValue() >> 24 & 255);
        float endRed = (float) (endColor.intValue() >> 16 & 255);
        float endGreen = (float) (endColor.intValue() >> 8 & 255);
        float endBlue = (float) (endColor.intValue() & 255);
        // Alpha is passed in plain 0 to 1 units with no gamma step, so it changes linearly.
        alpha = CommonHelpers.scaleAndOffset(endAlpha / 255.0f, alpha / 255.0f, fraction, alpha / 255.0f);
        // Each color channel is raised to 2.2 first; for example 128 becomes 0.502 and then about
        // 0.2195.
        red = CommonHelpers.scaleAndOffset((float) Math.pow((double) (endRed / 255.0f), 2.2d), (float) Math.pow((double) (red / 255.0f), 2.2d), fraction, (float) Math.pow((double) (red / 255.0f), 2.2d));
        green = CommonHelpers.scaleAndOffset((float) Math.pow((double) (endGreen / 255.0f), 2.2d), (float) Math.pow((double) (green / 255.0f), 2.2d), fraction, (float) Math.pow((double) (green / 255.0f), 2.2d));
        blue = CommonHelpers.scaleAndOffset((float) Math.pow((double) (endBlue / 255.0f), 2.2d), (float) Math.pow((double) (blue / 255.0f), 2.2d), fraction, (float) Math.pow((double) (blue / 255.0f), 2.2d));
        // Raising to 1/2.2 undoes the earlier step: about 0.2195 returns to about 0.502, which is
        // 128 after rounding below.
        red = (float) Math.pow((double) red, 0.45454545454545453d);
        green = (float) Math.pow((double) green, 0.45454545454545453d);
        blue = (float) Math.pow((double) blue, 0.45454545454545453d);
        // Each channel is scaled back to 0 to 255, rounded and packed as A, R, G, B; an alpha of
        // 128 or more yields a negative int, as packed ARGB expects.
        return Integer.valueOf(((Math.round(alpha * 255.0f) << 24) | (Math.round(red * 255.0f) << 16)) | ((Math.round(green * 255.0f) << 8) | Math.round(blue * 255.0f)));
    }

    public static GammaColorEvaluator getInstance() {
        return INSTANCE;
    }
}
