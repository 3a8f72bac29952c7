/*
 * Carries a line between processes as a Parcelable. writeToParcel writes the nine fields in
 * constructor order and CREATOR reads them back in that same order, so adding or moving a field
 * means changing both places.
 */
package com.qualalix.backcn.aidl

import android.os.Parcel
import android.os.Parcelable

/**
 * A line (proxy node) as the app stores it and hands it to the VPN process.
 */
class SelectLineVO(
    val nodeIp: String,
    val nodePort: Int,
    val password: String,
    var direct: String,
    var lineName: String? = null,
    var lineCostTime: String? = null,
    var isFree: Boolean = false,
    var method: String? = null,
    var nationalFlag: String? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(nodeIp)
        dest.writeInt(nodePort)
        dest.writeString(password)
        dest.writeString(direct)
        dest.writeString(lineName)
        dest.writeString(lineCostTime)
        // A Boolean goes into the parcel as an Int, 1 for free and 0 otherwise; createFromParcel
        // turns exactly 1 back into true.
        dest.writeInt(if (isFree) 1 else 0)
        dest.writeString(method)
        dest.writeString(nationalFlag)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SelectLineVO> {
            // A null string read here becomes empty for the address and the password, and "1" for
            // direct, because those fields are non-null; the other strings stay null.
            override fun createFromParcel(source: Parcel): SelectLineVO = SelectLineVO(
                source.readString() ?: "", source.readInt(), source.readString() ?: "",
                source.readString() ?: "1", source.readString(), source.readString(),
                source.readInt() == 1, source.readString(), source.readString()
            )

            override fun newArray(size: Int): Array<SelectLineVO?> = arrayOfNulls(size)
        }
    }
}
