package unnamed;

/**
 * An image resource of the loading pipeline: the pipeline's own Resource type, so the helpers
 * here and the image library share one contract (get, getResourceClass, getSize, recycle).
 */
public interface Resource<Z> extends com.bumptech.glide.load.engine.Resource<Z> {
}
