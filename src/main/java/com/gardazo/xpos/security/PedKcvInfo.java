/*
 * Carries a check mode and an expected check value across a Binder Parcel. The constructor stores
 * the array itself, not a copy. The parcel order is an int and then a byte array, and
 * writeToParcel and the Parcel constructor must keep that order in step.
 */
package com.gardazo.xpos.security;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a key's check value is checked (checkMode, 0 for no check) and the value it must have.
 */
public class PedKcvInfo implements Parcelable {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }

    protected PedKcvInfo(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them; reordering either side
        // would swap the mode and the buffer.
        this(in.readInt(), in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checkMode);
        // A null checkBuf is written as a null array and read back as null by createByteArray.
        dest.writeByteArray(checkBuf);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PedKcvInfo> CREATOR = new Creator<PedKcvInfo>() {
        @Override
        public PedKcvInfo createFromParcel(Parcel in) {
            return new PedKcvInfo(in);
        }

        @Override
        public PedKcvInfo[] newArray(int size) {
            return new PedKcvInfo[size];
        }
    };
}
