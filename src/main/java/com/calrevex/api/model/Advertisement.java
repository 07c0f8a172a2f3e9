/*
 * A row of the ads table that can also travel in a Parcel, for example inside an Intent or a
 * Bundle. Ormlite fills the fields from the columns, while writeToParcel writes id and then
 * imgSrc.
 */
package com.calrevex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An ad of the sign-in answer: the address of its image. The id is generated on insert.
 */
@DatabaseTable(tableName = "advertisement")
public final class Advertisement implements Parcelable {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String imgSrc;

    /**
     * Ormlite needs a no-argument constructor to build rows read from the table.
     */
    public Advertisement() {
    }

    private Advertisement(Parcel in) {
        // Reads in the order writeToParcel writes, id first.
        id = in.readInt();
        imgSrc = in.readString();
    }

    public String getImgSrc() {
        return imgSrc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imgSrc);
    }

    public static final Creator<Advertisement> CREATOR = new Creator<Advertisement>() {
        @Override
        public Advertisement createFromParcel(Parcel in) {
            return new Advertisement(in);
        }

        @Override
        public Advertisement[] newArray(int size) {
            return new Advertisement[size];
        }
    };
}
