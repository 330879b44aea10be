/*
 * Receives a width and height through a single onSizeReady call.
 */
package unnamed;

public interface SizeCallback {
    void onSizeReady(int width, int height);
}
