/*
 * Converts consent settings categories and TCF data into lists of props objects, each pairing an
 * item with the checked flags a list screen needs. The nested Mapper does all the work through one
 * shared instance, factory, and the static methods and the Companion only forward to it.
 * Categories keep their input order. Purposes, special features, stacks and vendors are first
 * sorted by ascending id with the matching comparator. Each call builds new lists and only reads
 * its input.
 */
package unnamed;

import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;


import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class PropsMapper {

    /**
     * Holds no state, so one instance can serve every caller. The argument of the public
     * constructor is ignored.
     */
    public static final class Mapper {
        private Mapper() {
        }

        // A category counts as consented when it is essential or any of its services has consent
        private final boolean isCategoryConsented(Category category) {
            // Essential categories count as consented whatever their services' consent says.
            if (category.isEssential()) {
                return true;
            }
            Collection<Service> services = category.getServices();
            // A non-essential category with no services is never consented.
            if ((services instanceof Collection) && services.isEmpty()) {
                return false;
            }
            Iterator<Service> it = services.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return false;
                }
                // Returns at the first service whose consent status is true; later services are
                // not examined.
                if (it.next().getConsent().getStatus()) {
                    return true;
                }
            }
        }

        public Mapper(Object marker) {
            this();
        }

        /**
         * Returns one entry per input category in the same order. Duplicates stay duplicated, and
         * an empty list gives an empty result.
         */
        public final List<CategoryProps> toCategoryProps(List<Category> categories) {
            Intrinsics.checkParameterIsNotNull(categories, "categories");
            ArrayList result = new ArrayList();
            for (Category category : categories) {
                result.add(new CategoryProps(category, PropsMapper.factory.isCategoryConsented(category)));
            }
            // toList returns a copy of the working list, so later changes to result cannot reach
            // the caller.
            return CollectionsKt.toList(result);
        }

        public final List<PurposeProps> toPurposeProps(TCFData tcfData) {
            Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
            // sortedWith returns a new list sorted by ascending purpose id and keeps equal ids in
            // their input order, leaving the TCF list untouched.
            Iterable sorted = CollectionsKt.sortedWith(tcfData.getPurposes(), new PurposeComparator());
            ArrayList result = new ArrayList();
            Iterator it = sorted.iterator();
            while (it.hasNext()) {
                TCFPurpose purpose = (TCFPurpose) it.next();
                // Both flags come straight from the purpose's own consent and legitimate interest
                // consent.
                result.add(new PurposeProps(purpose.getConsent(), purpose.getLegitimateInterestConsent(), purpose));
            }
            return CollectionsKt.toList(result);
        }

        public final List<SpecialFeatureProps> toSpecialFeatureProps(TCFData tcfData) {
            Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
            Iterable sorted = CollectionsKt.sortedWith(tcfData.getSpecialFeatures(), new SpecialFeatureComparator());
            ArrayList result = new ArrayList();
            Iterator it = sorted.iterator();
            while (it.hasNext()) {
                TCFSpecialFeature specialFeature = (TCFSpecialFeature) it.next();
                // Special features carry a single consent flag, so no legitimate interest flag is
                // passed.
                result.add(new SpecialFeatureProps(specialFeature.getConsent(), specialFeature));
            }
            return CollectionsKt.toList(result);
        }

        // A stack is checked when any of its purposes or special features has consent
        public final List<StackProps> toStackProps(TCFData tcfData) {
            Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
            // Stacks are sorted by id, but the purposes and special features matched below are
            // read in the TCF data's own order.
            Iterable sorted = CollectionsKt.sortedWith(tcfData.getStacks(), new StackComparator());
            ArrayList result = new ArrayList();
            Iterator it = sorted.iterator();
            while (it.hasNext()) {
                TCFStack stack = (TCFStack) it.next();
                Iterable<TCFPurpose> purposes = tcfData.getPurposes();
                Collection stackPurposes = new ArrayList();
                for (Object purpose : purposes) {
                    // A purpose joins the stack when its id appears in the stack's purpose ids.
                    // Ids without a matching purpose are skipped, and every purpose is scanned
                    // once per stack.
                    if (stack.getPurposeIds().contains(((TCFPurpose) purpose).getId())) {
                        stackPurposes.add(purpose);
                    }
                }
                Iterable<TCFSpecialFeature> specialFeatures = tcfData.getSpecialFeatures();
                Collection stackSpecialFeatures = new ArrayList();
                for (Object specialFeature : specialFeatures) {
                    if (stack.getSpecialFeatureIds().contains(((TCFSpecialFeature) specialFeature).getId())) {
                        stackSpecialFeatures.add(specialFeature);
                    }
                }
                // Checked starts true and is cleared only when neither a purpose nor a special
                // feature of the stack has consent; legitimate interest is not considered. For
                // example, purpose ids 1 and 2 with only purpose 2 consented give true, and a
                // stack whose ids match nothing gives false.
                boolean checked = true;
                boolean anyPurposeConsented = false;
                if (!stackPurposes.isEmpty()) {
                    for (Object purpose : stackPurposes) {
                        if (((TCFPurpose) purpose).getConsent()) {
                            anyPurposeConsented = true;
                            break;
                        }
                    }
                }
                // Special features are examined only when no purpose of the stack had consent.
                if (!anyPurposeConsented) {
                    boolean anySpecialFeatureConsented = false;
                    if (!stackSpecialFeatures.isEmpty()) {
                        Iterator featureIterator = stackSpecialFeatures.iterator();
                        while (featureIterator.hasNext()) {
                            if (((TCFSpecialFeature) featureIterator.next()).getConsent()) {
                                anySpecialFeatureConsented = true;
                                break;
                            }
                        }
                    }
                    if (!anySpecialFeatureConsented) {
                        checked = false;
                    }
                }
                result.add(new StackProps(checked, stack));
            }
            return CollectionsKt.toList(result);
        }

        public final List<VendorProps> toVendorProps(TCFData tcfData) {
            Intrinsics.checkParameterIsNotNull(tcfData, "tcfData");
            // Vendors are sorted by ascending id, like the other TCF lists.
            Iterable sorted = CollectionsKt.sortedWith(tcfData.getVendors(), new VendorComparator());
            ArrayList result = new ArrayList();
            Iterator it = sorted.iterator();
            while (it.hasNext()) {
                TCFVendor vendor = (TCFVendor) it.next();
                // Both flags come from the vendor's own consent and legitimate interest consent.
                result.add(new VendorProps(vendor.getConsent(), vendor.getLegitimateInterestConsent(), vendor));
            }
            return result;
        }
    }

    /**
     * The Mapper instance that the static methods, the Companion and toCategoryProps all use.
     */
    public static final Mapper factory = new Mapper(null);

    /**
     * The same mappings as static calls (PropsMapper.toPurposeProps(...) from Kotlin).
     */
    public static List<CategoryProps> toCategoryProps(List<Category> categories) {
        // Each static method forwards to factory unchanged. Vendor props are reachable only
        // through the Companion or factory.
        return factory.toCategoryProps(categories);
    }

    public static List<PurposeProps> toPurposeProps(TCFData tcfData) {
        return factory.toPurposeProps(tcfData);
    }

    public static List<SpecialFeatureProps> toSpecialFeatureProps(TCFData tcfData) {
        return factory.toSpecialFeatureProps(tcfData);
    }

    public static List<StackProps> toStackProps(TCFData tcfData) {
        return factory.toStackProps(tcfData);
    }

    /**
     * Short names for the TCF lists, as the Java tabs call them (PropsMapper.Companion.purposes(...)).
     */
    public static final Companion Companion = new Companion();

    /**
     * A stateless forwarder with shorter names that covers purposes, special features and vendors,
     * but not categories or stacks.
     */
    public static final class Companion {
        private Companion() {
        }

        public final List<PurposeProps> purposes(TCFData tcfData) {
            return factory.toPurposeProps(tcfData);
        }

        public final List<SpecialFeatureProps> specialFeatures(TCFData tcfData) {
            return factory.toSpecialFeatureProps(tcfData);
        }

        public final List<VendorProps> vendors(TCFData tcfData) {
            return factory.toVendorProps(tcfData);
        }
    }
}
