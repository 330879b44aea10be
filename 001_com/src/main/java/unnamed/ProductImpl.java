/*
 * Product options built by ProductBuilder. The builder sets kind to 0 before build, and self()
 * returns the builder so base-builder calls can be chained.
 */
package unnamed;

public final class ProductImpl extends BaseOptions {
    ProductImpl(ProductBuilder builder) {
        super(builder);
    }

    public static final class ProductBuilder extends BaseBuilder {
        public ProductBuilder() {
            kind = 0;
        }

        @Override
        protected final BaseBuilder self() {
            return this;
        }

        public final ProductImpl build() {
            return new ProductImpl(this);
        }
    }
}
