/*
 * Applies a single toggle change to consent state that lives in Category/Service lists or in
 * TCFData, and changes the matched objects in place. Each handler first does a linear search for
 * the first element whose slug or id matches. It then changes only that element, or the elements
 * it points to. If nothing matches, the handler silently does nothing. The category and service
 * handlers also report each change through addUserDecision as a (service id, status) pair. The TCF
 * handlers only change the model objects.
 */
package com.usercentrics.sdk.containers.tcf;

import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class TCFToggleHandlersKt {
    /**
     * Finds the first category whose slug equals id, then sets every one of its services to
     * status. Each service is reported in list order. For example, a category with three services
     * toggled to false produces three addUserDecision calls, each with false. An unknown slug or a
     * null services list changes nothing and makes no calls.
     */
    public static final void onCategoryToggleHandler(List<Category> categories, String id, boolean status, Function2<? super String, ? super Boolean, Unit> addUserDecision) {
        Iterable<Service> iterable;
        Category match;
        Intrinsics.checkParameterIsNotNull(categories, "categories");
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(addUserDecision, "addUserDecision");
        Iterator<Category> it = categories.iterator();
        while (true) {
            if (it.hasNext()) {
                Category next = it.next();
                // areEqual tolerates a null slug; such a category never matches a non-null id.
                if (Intrinsics.areEqual(next.getSlug(), id)) {
                    match = next;
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        Category category = match;
        if (!(category == null || (iterable = category.getServices()) == null)) {
            for (Service service : iterable) {
                service.getConsent().setStatus(status);
                addUserDecision.invoke(service.getId(), Boolean.valueOf(status));
            }
        }
    }

    /**
     * Looks up the first purpose with this id and always sets its consent when found. The
     * legitimate-interest flag is written only when a non-null Boolean is passed. A null argument
     * keeps the purpose's existing legitimate-interest value.
     */
    public static final void onPurposeToggleHandler(TCFData tcfData, int id, boolean consent, Boolean legitimateInterestConsent) {
        TCFPurpose match;
        Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
        Iterator<TCFPurpose> it = tcfData.getPurposes().iterator();
        while (true) {
            if (it.hasNext()) {
                TCFPurpose next = it.next();
                if (next.getId() == id) {
                    match = next;
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        TCFPurpose purpose = match;
        if (purpose != null) {
            purpose.setConsent(consent);
        }
        if (legitimateInterestConsent != null && purpose != null) {
            purpose.setLegitimateInterestConsent(legitimateInterestConsent.booleanValue());
        }
    }

    /**
     * Matches by id inside category's services and changes the element found there, which may be a
     * different instance from the service argument. The callback still reports service.getId(). If
     * the category has no service with that id, neither the status nor the callback is touched.
     */
    public static final void onServiceToggleHandler(Category category, Service service, boolean status, Function2<? super String, ? super Boolean, Unit> addUserDecision) {
        Service match;
        Intrinsics.checkParameterIsNotNull(category, "category");
        Intrinsics.checkParameterIsNotNull(service, "service");
        Intrinsics.checkParameterIsNotNull(addUserDecision, "addUserDecision");
        Iterator<Service> it = category.getServices().iterator();
        while (true) {
            if (it.hasNext()) {
                Service next = it.next();
                if (Intrinsics.areEqual(next.getId(), service.getId())) {
                    match = next;
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        Service foundService = match;
        if (foundService != null) {
            foundService.getConsent().setStatus(status);
            addUserDecision.invoke(service.getId(), Boolean.valueOf(status));
        }
    }

    /**
     * Sets consent on the first special feature with this id. An unknown id is ignored.
     */
    public static final void onSpecialFeatureToggleHandler(TCFData tcfData, int id, boolean consent) {
        TCFSpecialFeature match;
        Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
        Iterator<TCFSpecialFeature> it = tcfData.getSpecialFeatures().iterator();
        while (true) {
            if (it.hasNext()) {
                TCFSpecialFeature next = it.next();
                if (next.getId() == id) {
                    match = next;
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        TCFSpecialFeature feature = match;
        if (feature != null) {
            feature.setConsent(consent);
        }
    }

    /**
     * A stack holds no consent itself here. Toggling it copies consent onto the purposes and
     * special features whose ids it lists. For example, a stack with purposeIds [2, 3] and
     * specialFeatureIds [1] set to true gives purposes 2 and 3 and feature 1 consent true. Listed
     * ids with no matching purpose or feature are skipped. Nothing on the stack object is changed.
     */
    public static final void onStackToggleHandler(TCFData tcfData, int id, boolean consent) {
        TCFStack match;
        Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
        Iterator<TCFStack> it = tcfData.getStacks().iterator();
        while (true) {
            if (it.hasNext()) {
                TCFStack next = it.next();
                if (next.getId() == id) {
                    match = next;
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        TCFStack stack = match;
        if (stack != null) {
            for (TCFPurpose purpose : tcfData.getPurposes()) {
                if (stack.getPurposeIds().contains(Integer.valueOf(purpose.getId()))) {
                    purpose.setConsent(consent);
                }
            }
            for (TCFSpecialFeature feature : tcfData.getSpecialFeatures()) {
                if (stack.getSpecialFeatureIds().contains(Integer.valueOf(feature.getId()))) {
                    feature.setConsent(consent);
                }
            }
        }
    }

    /**
     * Sets consent on the first vendor with this id. As with purposes, legitimate interest is
     * written only for a non-null argument.
     */
    public static final void onVendorToggleHandler(TCFData tcfData, int id, boolean consent, Boolean legitimateInterestConsent) {
        TCFVendor match;
        Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
        Iterator<TCFVendor> it = tcfData.getVendors().iterator();
        while (true) {
            if (it.hasNext()) {
                TCFVendor next = it.next();
                if (next.getId() == id) {
                    match = next;
                    break;
                }
            } else {
                match = null;
                break;
            }
        }
        TCFVendor vendor = match;
        if (vendor != null) {
            vendor.setConsent(consent);
        }
        if (legitimateInterestConsent != null && vendor != null) {
            vendor.setLegitimateInterestConsent(legitimateInterestConsent.booleanValue());
        }
    }
}
