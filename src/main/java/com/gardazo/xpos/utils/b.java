package com.gardazo.xpos.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An output buffer filled by the service: a is the length of the result, b holds its bytes.
 */
public class b implements Parcelable {
    public int a;
    public byte[] b;

    public b() {
    }

    protected b(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        a = in.readInt();
        b = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeByteArray(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<b> CREATOR = new Creator<b>() {
        @Override
        public b createFromParcel(Parcel in) {
            return new b(in);
        }

        @Override
        public b[] newArray(int size) {
            return new b[size];
        }
    };
}
