/*
 * Adds no members; implementers are simply HiAnalyticsInstance objects under a local type name.
 */
package unnamed;

import com.hihonor.hianalytics.process.HiAnalyticsInstance;

public interface AnalyticsInstance extends HiAnalyticsInstance {
}
