/*
 * Holds the card's RSA modulus, exponent and card random for an enciphered offline PIN, carried as
 * three byte arrays in a Parcel. The constructor stores the arrays without copying. The write
 * order is modulus, exponent, random, and the Parcel constructor reads them back in that same
 * order. In POIHsmManageTest the modulus is passed without its sign byte, as 128 bytes for a
 * 1024-bit key.
 */
package com.gardazo.xpos.security;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The card's public key that an offline PIN is enciphered with, and the card's random.
 */
public class PedRsaPinKey implements Parcelable {
    public byte[] modulus;
    public byte[] exponent;
    public byte[] iccRandom;

    public PedRsaPinKey(byte[] modulus, byte[] exponent, byte[] iccRandom) {
        this.modulus = modulus;
        this.exponent = exponent;
        this.iccRandom = iccRandom;
    }

    protected PedRsaPinKey(Parcel in) {
        // The argument order matches writeToParcel; swapping any two calls would mix up the
        // modulus, exponent and random.
        this(in.createByteArray(), in.createByteArray(), in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(modulus);
        dest.writeByteArray(exponent);
        dest.writeByteArray(iccRandom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PedRsaPinKey> CREATOR = new Creator<PedRsaPinKey>() {
        @Override
        public PedRsaPinKey createFromParcel(Parcel in) {
            return new PedRsaPinKey(in);
        }

        @Override
        public PedRsaPinKey[] newArray(int size) {
            return new PedRsaPinKey[size];
        }
    };
}
