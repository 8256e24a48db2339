/*
 * Holds three sets of integer ids, one per purpose category (legInt, consent and flexible), as a
 * value object. The constructor takes all three sets and the getters hand them back. equals,
 * hashCode and toString are built from the three sets in that same order.
 */
package app.consent.gvl;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represent a structure to maintain Ids sorted by their purpose.
 **/
 public final class ByPurposeVendorMap {

    /**
     * Fails fast on a null set. It keeps the caller's set objects themselves rather than copies,
     * so a later change made through either reference is seen by both.
     */
    public ByPurposeVendorMap(Set<Integer> legInt, Set<Integer> consent, Set<Integer> flexible) {
        Intrinsics.checkParameterIsNotNull(legInt, "legInt");
        Intrinsics.checkParameterIsNotNull(consent, "consent");
        Intrinsics.checkParameterIsNotNull(flexible, "flexible");
        this.legInt = legInt;
        this.consent = consent;
        this.flexible = flexible;
    }

    /**
     * Ids related to the "consent" {@link Purpose}
     **/
    private Set<Integer> consent;

    public final Set<Integer> getConsent() {
        return consent;
    }

    /**
     * Ids related to the "flexible" {@link Purpose}
     **/
    private Set<Integer> flexible;

    public final Set<Integer> getFlexible() {
        return flexible;
    }

    /**
     * Ids related to the "legInt" {@link Purpose}
     **/
    private Set<Integer> legInt;

    public final Set<Integer> getLegInt() {
        return legInt;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ByPurposeVendorMap) {
                ByPurposeVendorMap it = (ByPurposeVendorMap)other;
                // Uses a null-safe comparison of each set, so two maps are equal when all three
                // sets hold the same ids, whatever concrete set classes they use.
                if (Intrinsics.areEqual(this.legInt, it.legInt) && Intrinsics.areEqual(this.consent, it.consent) && Intrinsics.areEqual(this.flexible, it.flexible)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Chains the three set hashes with multiplier 31 in field order. For example, legInt
        // {1,2}, consent empty and flexible {4} give (3*31+0)*31+4 = 2887, since a set's hash is
        // the sum of its Integer hashes.
        Set<Integer> set = this.legInt;
        int result = (set != null ? set.hashCode() : 0) * 31;
        set = this.consent;
        result = ((result + (set != null ? set.hashCode() : 0)) * 31);
        set = this.flexible;
        return result + (set != null ? set.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ByPurposeVendorMap(legInt=" + this.legInt + ", consent=" + this.consent + ", flexible=" + this.flexible + ")";
    }

}
