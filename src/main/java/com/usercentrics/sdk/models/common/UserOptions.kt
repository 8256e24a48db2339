/*
 * Carries optional SDK settings and lets them be passed through an Android Parcel. writeToParcel
 * writes the three strings directly, then the Boolean and Long fields each guarded by an Int flag.
 * createFromParcel must read every field in exactly the same order and width, so the two methods
 * have to change together or later fields will be misread.
 */
package com.usercentrics.sdk.models.common

import android.os.Parcel
import android.os.Parcelable

data class UserOptions(
    val controllerId: String? = null,
    val defaultLanguage: String? = null,
    val version: String? = null,
    val debugMode: Boolean? = null,
    val predefinedUI: Boolean? = null,
    val timeoutMillis: Long? = null,
    val noCache: Boolean? = null
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(controllerId)
        parcel.writeString(defaultLanguage)
        parcel.writeString(version)
        // A present Boolean takes two ints, e.g. debugMode=false writes 1 then 0, while null
        // writes a single 0.
        if (debugMode != null) { parcel.writeInt(1); parcel.writeInt(if (debugMode) 1 else 0) } else { parcel.writeInt(0) }
        if (predefinedUI != null) { parcel.writeInt(1); parcel.writeInt(if (predefinedUI) 1 else 0) } else { parcel.writeInt(0) }
        if (timeoutMillis != null) { parcel.writeInt(1); parcel.writeLong(timeoutMillis) } else { parcel.writeInt(0) }
        if (noCache != null) { parcel.writeInt(1); parcel.writeInt(if (noCache) 1 else 0) } else { parcel.writeInt(0) }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserOptions> {
        // Each nullable value is preceded by a presence flag (0 = null)
        override fun createFromParcel(parcel: Parcel): UserOptions {
            return UserOptions(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        /**
         * Returns a null-filled array of the requested size, as the Creator interface expects.
         */
        override fun newArray(size: Int): Array<UserOptions?> {
            return arrayOfNulls(size)
        }
    }
}
