/*
 * Holds a final list of strings reported as successfully subscribed. The constructor and the
 * getter pass the same list object through, with no copy or null check.
 */
package de.dallera.app.models.notifications;

import java.util.List;

public final class SubscriptionResponse {

    private final List<String> successfullySubscribed;

    public SubscriptionResponse(List<String> successfullySubscribed) {
        this.successfullySubscribed = successfullySubscribed;
    }

    public final List<String> getSuccessfullySubscribed() {
        return this.successfullySubscribed;
    }
}
