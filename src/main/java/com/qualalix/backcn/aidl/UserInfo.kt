/*
 * Moves the heartbeat's user between processes. writeToParcel and CREATOR handle the same nine
 * fields in the same order, and any of those fields may be null.
 */
package com.qualalix.backcn.aidl

import android.os.Parcel
import android.os.Parcelable

/**
 * The signed-in user as the heartbeat returns it. estatus 1 means the product has expired.
 */
class UserInfo(
    val uname: String?,
    val email: String?,
    val mobile: String?,
    val etime: String?,
    val stime: String?,
    val estatus: Int?,
    val pid: String?,
    val pname: String?,
    val country: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uname)
        dest.writeString(email)
        dest.writeString(mobile)
        dest.writeString(etime)
        dest.writeString(stime)
        // estatus is a nullable Int, so it goes through writeValue rather than writeInt, because
        // writeValue can also record a null.
        dest.writeValue(estatus)
        dest.writeString(pid)
        dest.writeString(pname)
        dest.writeString(country)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserInfo> {
            // This readValue must line up with the writeValue in writeToParcel; the cast to Int?
            // keeps a null estatus null.
            override fun createFromParcel(source: Parcel): UserInfo = UserInfo(
                source.readString(), source.readString(), source.readString(), source.readString(),
                source.readString(), source.readValue(Int::class.java.classLoader) as Int?,
                source.readString(), source.readString(), source.readString()
            )

            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }
    }
}
