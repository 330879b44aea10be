/*
 * Adapts a FloatHolder to AnimatableProperty. The object argument is ignored, so every target
 * reads and writes the same held value.
 */
package unnamed;

    // Wrapper content property to convert from FloatHolder to AnimatableProperty.
final class WrapperProperty extends AnimatableProperty {
        final FloatHolder delegate;

        WrapperProperty(FloatHolder delegate) {
            this.delegate = delegate;
        }

        @Override
        public final float getValue(Object object) {
            return this.delegate.getValue();
        }

        @Override
        public final void setValue(Object object, float value) {
            this.delegate.setValue(value);
        }
    }
