/*
 * Defines parcel size classes, each with nominal dimensions, a total-length range, a liability
 * limit and an image resource, and resolves a class from input. classForValue works from an id
 * string. getParcelClassByDimension reduces three sides to one total length and passes it to
 * getParcelClassByTotalLength. The static methods on the enum only forward to the single Companion
 * instance built in the static block. For the smallest sizes the country code decides between XS
 * and HP, and DEFAULT, with all zeros, stands for no match.
 */
package de.dallera.app.models.parcel;

import de.dallera.app.R;
import de.dallera.app.services.PricingService;

import kotlin.jvm.internal.Intrinsics;

public enum ParcelClasses {
    /**
     * Argument order is id, display name, image, length, width, height, minSize, maxSize,
     * maxLiability. The size range is in total length; XS and HP both start at 0, so their ranges
     * overlap and the country code picks between them.
     */
    XS("XS", "XS-Paket", R.drawable.ic_parcel_class_scale_hp, 20, 15, 10, 0, 30, 50),
    HP("HP", "Parcelo Päckchen", R.drawable.ic_parcel_class_scale_hp, 27, 17, 10, 0, 37, 50),
    S("S", "S-Paket", R.drawable.ic_parcel_class_scale_s, 35, 34, 15, 0, 50, 500),
    M("M", "M-Paket", R.drawable.ic_parcel_class_scale_m, 55, 45, 25, 51, 80, 500),
    L("L", "L-Paket", R.drawable.ic_parcel_class_scale_l, 80, 65, 40, 81, 120, 500),
    XL("XL", "XL-Paket", R.drawable.ic_parcel_class_scale_xl, 100, 80, 50, 121, 150, 500),
    XXL("XXL", "XXL-Paket", R.drawable.ic_parcel_class_scale_xxl, 150, 50, 50, 151, 200, 500),
    DEFAULT("---", "---", R.drawable.ic_parcel_class_scale_default, 0, 0, 0, 0, 0, 0);
    
    public static final Companion Companion;

    // Companion members that Kotlin code calls as statics of this class.
    public static ParcelClasses classForValue(String classId) {
        return Companion.classForValue(classId);
    }

    public static ParcelClasses getParcelClassByDimension(int length, int width, int height, String countyCode) {
        return Companion.getParcelClassByDimension(length, width, height, countyCode);
    }

    public static ParcelClasses getParcelClassByTotalLength(int totalLength, String countyCode) {
        return Companion.getParcelClassByTotalLength(totalLength, countyCode);
    }

    private final String classId;
    private final String className;
    private final int height;
    /**
     * This is the only mutable field. Enum constants are shared singletons, so setImageResID
     * changes the image for every user of that constant.
     */
    private int imageResID;
    private final int length;
    private final int maxLiability;
    private final int maxSize;
    private final int minSize;
    private final int width;

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object marker) {
            this();
        }

        public final ParcelClasses classForValue(String classId) {
            // A null classId throws NullPointerException in a String switch. Matching is
            // case-sensitive, "SMALL_PACKAGE" is accepted as an alias for HP, and any unknown id
            // yields DEFAULT.
            switch (classId) {
                case "SMALL_PACKAGE":
                case "HP":
                    return ParcelClasses.HP;
                case "S":
                    return ParcelClasses.S;
                case "XS":
                    return ParcelClasses.XS;
                case "XL":
                    return ParcelClasses.XL;
                case "XXL":
                    return ParcelClasses.XXL;
                case "L":
                    return ParcelClasses.L;
                case "M":
                    return ParcelClasses.M;
                default:
                    return ParcelClasses.DEFAULT;
            }
        }

        public final ParcelClasses getParcelClassByDimension(int length, int width, int height, String countyCode) {
            // total length is the longest side plus the shortest side
            int longestSide;
            // On ties length wins, then width; either way the chosen value is the same.
            if (length >= width && length >= height) {
                longestSide = length;
            } else if (width >= length && width >= height) {
                longestSide = width;
            } else {
                longestSide = height;
            }
            // Example: sides 40, 30, 20 give 40 + 20 = 60, which resolves to M. All-zero sides
            // give 0 and therefore DEFAULT.
            if (longestSide + Math.min(Math.min(length, width), height) != 0) {
                return getParcelClassByTotalLength(longestSide + Math.min(Math.min(length, width), height), countyCode);
            }
            return getParcelClassByTotalLength(0, countyCode);
        }

        public final ParcelClasses getParcelClassByTotalLength(int totalLength, String countyCode) {
            ParcelClasses parcelClass;
            // A null country code is treated as the default country.
            if (countyCode == null) {
                countyCode = PricingService.Companion.getDEFAULT_COUNTY_CODE();
            }
            if (totalLength == 0) {
                parcelClass = ParcelClasses.DEFAULT;
            } else if (totalLength <= ParcelClasses.XS.getMaxSize() && !Intrinsics.areEqual(countyCode, PricingService.Companion.getDEFAULT_COUNTY_CODE())) {
                parcelClass = ParcelClasses.XS;
            } else if (totalLength <= ParcelClasses.HP.getMaxSize() && Intrinsics.areEqual(countyCode, PricingService.Companion.getDEFAULT_COUNTY_CODE())) {
                parcelClass = ParcelClasses.HP;
            } else if (totalLength <= ParcelClasses.S.getMaxSize()) {
                parcelClass = ParcelClasses.S;
            } else if (totalLength <= ParcelClasses.M.getMaxSize()) {
                parcelClass = ParcelClasses.M;
            } else if (totalLength <= ParcelClasses.L.getMaxSize()) {
                parcelClass = ParcelClasses.L;
            } else if (totalLength <= ParcelClasses.XL.getMaxSize()) {
                parcelClass = ParcelClasses.XL;
            } else if (totalLength < ParcelClasses.XXL.getMinSize() || totalLength > ParcelClasses.XXL.getMaxSize()) {
                return ParcelClasses.DEFAULT;
            } else {
                parcelClass = ParcelClasses.XXL;
            }
            return parcelClass;
        }
    }

    static {
        Companion = new Companion(null);
    }

    private ParcelClasses(String classId, String className, int imageResID, int length, int width, int height, int minSize, int maxSize, int maxLiability) {
        this.classId = classId;
        this.className = className;
        this.imageResID = imageResID;
        this.length = length;
        this.width = width;
        this.height = height;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.maxLiability = maxLiability;
    }

    /**
     * Only M, L, XL and XXL have a minSize above zero.
     */
    private final boolean hasMinimumSize() {
        return this.minSize > 0;
    }

    public final String getClassId() {
        return this.classId;
    }

    public final String getClassName() {
        return this.className;
    }

    /**
     * Produces German text. M gives "von 51 cm bis 80 cm", while XS, with no minimum, gives "bis
     * 30 cm".
     */
    public final String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(hasMinimumSize() ? "von " + this.minSize + " cm " : "");
        sb.append("bis ");
        sb.append(this.maxSize);
        sb.append(" cm");
        return sb.toString();
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getImageResID() {
        return this.imageResID;
    }

    public final int getLength() {
        return this.length;
    }

    public final int getMaxLiability() {
        return this.maxLiability;
    }

    public final int getMaxSize() {
        return this.maxSize;
    }

    public final int getMinSize() {
        return this.minSize;
    }

    /**
     * M gives "51 cm - 80 cm", while a class without a minimum gives "- 30 cm".
     */
    public final String getRangeInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(hasMinimumSize() ? this.minSize + " cm " : "");
        sb.append("- ");
        sb.append(this.maxSize);
        sb.append(" cm");
        return sb.toString();
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Only XL and XXL count, compared by classId.
     */
    public final boolean isPickUpType() {
        return Intrinsics.areEqual(this.classId, "XL") || Intrinsics.areEqual(this.classId, "XXL");
    }

    public final void setImageResID(int imageResID) {
        this.imageResID = imageResID;
    }
}
