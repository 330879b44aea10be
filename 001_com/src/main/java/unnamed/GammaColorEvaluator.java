package unnamed;

import android.animation.TypeEvaluator;

/**
 * Stateless, so the single shared instance from getInstance() can serve any number of animations
 * at once.
 */
public final class GammaColorEvaluator implements TypeEvaluator {
    private static final GammaColorEvaluator INSTANCE = new GammaColorEvaluator();

    // Interpolates the color channels in linear space (gamma 2.2) and converts the result back.
    @Override
    public final Object evaluate(float f, Object obj, Object obj2) {
        // Both endpoints must be Integer colors, or the casts throw ClassCastException.
        Integer obj3 = (Integer) obj;
        Integer obj4 = (Integer) obj2;
        // Colors are read as packed ARGB, one byte per channel, alpha in the top byte.
        float intValue = (float) (obj3.intValue() >> 24 & 255);
        float intValue2 = (float) (obj3.intValue() >> 16 & 255);
        float intValue3 = (float) (obj3.intValue() >> 8 & 255);
        float intValue4 = (float) (obj3.intValue() & 255);
        float intValue5 = (float) (obj4.intValue() >> 24 & 255);
        float intValue6 = (float) (obj4.intValue() >> 16 & 255);
        float intValue7 = (float) (obj4.intValue() >> 8 & 255);
        float intValue8 = (float) (obj4.intValue() & 255);
        // Alpha is interpolated on plain 0..1 values with no gamma step, unlike the three color
        // channels.
        intValue = CommonHelpers.scaleAndOffset(intValue5 / 255.0f, intValue / 255.0f, f, intValue / 255.0f);
        intValue2 = CommonHelpers.scaleAndOffset((float) Math.pow((double) (intValue6 / 255.0f), 2.2d), (float) Math.pow((double) (intValue2 / 255.0f), 2.2d), f, (float) Math.pow((double) (intValue2 / 255.0f), 2.2d));
        intValue3 = CommonHelpers.scaleAndOffset((float) Math.pow((double) (intValue7 / 255.0f), 2.2d), (float) Math.pow((double) (intValue3 / 255.0f), 2.2d), f, (float) Math.pow((double) (intValue3 / 255.0f), 2.2d));
        intValue4 = CommonHelpers.scaleAndOffset((float) Math.pow((double) (intValue8 / 255.0f), 2.2d), (float) Math.pow((double) (intValue4 / 255.0f), 2.2d), f, (float) Math.pow((double) (intValue4 / 255.0f), 2.2d));
        // 0.4545... is 1/2.2 and undoes the 2.2 power; a linear 0.5 becomes about 0.73, written
        // back as 186 rather than 128.
        intValue2 = (float) Math.pow((double) intValue2, 0.45454545454545453d);
        intValue3 = (float) Math.pow((double) intValue3, 0.45454545454545453d);
        intValue4 = (float) Math.pow((double) intValue4, 0.45454545454545453d);
        return Integer.valueOf(((Math.round(intValue * 255.0f) << 24) | (Math.round(intValue2 * 255.0f) << 16)) | ((Math.round(intValue3 * 255.0f) << 8) | Math.round(intValue4 * 255.0f)));
    }

    public static GammaColorEvaluator getInstance() {
        return INSTANCE;
    }
}
