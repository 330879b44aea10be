/*
 * Contract that turns a Float at a given index into a Float.
 */
package unnamed;

public interface ValueTransform<T> {
    Float transform(int index, Float value);
}
