package com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;

import java.util.Collection;

/**
 * The subscriptions of one protocol-shelf discoverer, keyed by module (subscription id).
 */
public interface ISubscriptionsManager {
    /**
     * Adds or replaces the subscription of a module.
     *
     * @return true when the subscription is registered
     */
    boolean addSubscription(String subscriptionID, SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback discoveryCallback);

    /**
     * @return every registered subscription
     */
    Collection<Subscription> getAllSubscriptions();

    /**
     * @return the product id subscribed by the module when its subscribe id equals subscribeId,
     *     else ""
     */
    String getProductID(String subscriptionID, int subscribeId);

    /**
     * @return the subscription of the module, or null
     */
    Subscription getSubscription(String subscriptionID);

    /**
     * Removes the subscription of a module.
     *
     * @return true when nothing of the module is registered any more
     */
    boolean removeSubscription(String subscriptionID, int subscribeID);
}
