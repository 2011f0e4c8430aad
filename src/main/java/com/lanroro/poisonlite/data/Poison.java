/*
 * Holds one poison record for display: name, header, summary and an ordered map from section title
 * to HTML text. It travels between activities as an intent extra. Its Parcelable form only wraps
 * Java serialization, so writeToParcel and CREATOR must stay symmetric.
 */
package com.lanroro.poisonlite.data;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Poison implements Serializable,Parcelable {

    public String name;
    public String header;
    public String summary;

    public Drawable image;

    public Map<String, String> info = new LinkedHashMap<String, String>();

    @Override
    public boolean equals(Object obj) {
        if (obj==null || !(obj instanceof Poison)) return false;
        // Equality compares names only and needs a non-null name on this object.
        return (name.equals(((Poison) obj).name));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The whole object goes through Java serialization, so each field must be serializable,
        // and reading it back yields a new object.
        parcel.writeSerializable(this);
    }

    public static final Creator<Poison> CREATOR = new Creator<Poison>() {

        @Override
        public Poison createFromParcel(Parcel parcel) {
           return (Poison) parcel.readSerializable();

        }

        @Override
        public Poison[] newArray(int i) {
            return new Poison[i];
        }
    };

}
