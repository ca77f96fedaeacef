/*
 * Describes one key load: where the key comes from, which slot it fills, and the value itself,
 * packed into a Parcel for the service. The constructor keeps the given array by reference.
 * dstKeyLen is sent separately from dstKeyValue.length, so callers set it themselves; the tests
 * pass the array's length. The constructor stores the fields, and writeToParcel and the Parcel
 * constructor must list the five ints and then the array in the same order.
 */
package com.gardazo.xpos.security;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key to load: the key it is encrypted under (src, type 0 for a plain key), and its own type,
 * index, length and value (dst).
 */
public class PedKeyInfo implements Parcelable {
    public int srcKeyType;
    public int srcKeyIndex;
    public int dstKeyType;
    public int dstKeyIndex;
    public int dstKeyLen;
    public byte[] dstKeyValue;

    /**
     * The example passes (0, 0, PED_TMK, 1, 16, tmk) for a plain TMK, and (PED_TMK, 1, type, 1,
     * 16, wrapped) for a key wrapped under TMK 1.
     */
    public PedKeyInfo(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int dstKeyLen, byte[] dstKeyValue) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIndex = srcKeyIndex;
        this.dstKeyType = dstKeyType;
        this.dstKeyIndex = dstKeyIndex;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyValue = dstKeyValue;
    }

    protected PedKeyInfo(Parcel in) {
        // Java evaluates the arguments left to right, so the five readInt calls fill the fields in
        // the order writeToParcel wrote them.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(srcKeyType);
        dest.writeInt(srcKeyIndex);
        dest.writeInt(dstKeyType);
        dest.writeInt(dstKeyIndex);
        dest.writeInt(dstKeyLen);
        dest.writeByteArray(dstKeyValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PedKeyInfo> CREATOR = new Creator<PedKeyInfo>() {
        @Override
        public PedKeyInfo createFromParcel(Parcel in) {
            return new PedKeyInfo(in);
        }

        @Override
        public PedKeyInfo[] newArray(int size) {
            return new PedKeyInfo[size];
        }
    };
}
