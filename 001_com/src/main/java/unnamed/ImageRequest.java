/*
 * Declares a request's lifecycle of begin, pause and clear, plus state queries and an equivalence
 * test.
 */
package unnamed;

public interface ImageRequest {
    void begin();

    void clear();

    boolean isAnyResourceSet();

    boolean isCleared();

    boolean isComplete();

    boolean isEquivalentTo(ImageRequest imageRequest);

    boolean isRunning();

    void pause();
}
