/*
 * Yields a Segment and tests a frame time against a vsync interval.
 */
package unnamed;

public interface SegmentProvider {

    Segment getSegment();

    boolean isInRange(long frameTime, long vSyncInterval);
}
