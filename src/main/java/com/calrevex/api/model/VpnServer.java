/*
 * A table row and a Parcelable for one VPN server. Ormlite fills the annotated fields, while the
 * Parcel path copies all eight fields, including index, so the display number survives a Parcel
 * round trip even though it is not stored in the table.
 */
package com.calrevex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A VPN server of the access list. The id comes from the server; chatId links it to its chat.
 * index numbers servers that share a city for display and is not stored (-1 or 0: no number).
 */
@DatabaseTable(tableName = "vpn_server")
public final class VpnServer implements Parcelable {

    /**
     * The id is not generated, so two servers with the same id map to one primary key.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * This is a plain int column, not a foreign key, and it holds the id of the owning Chat row as
     * set through setChatId.
     */
    @DatabaseField
    private int chatId;

    @DatabaseField
    private String countryCode;

    @DatabaseField
    private String city;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private String domainName;

    private int index;

    /**
     * Ormlite needs this no-argument constructor to build rows.
     */
    public VpnServer() {
    }

    private VpnServer(Parcel in) {
        // The read order must match writeToParcel field for field, because a Parcel holds no names
        // and a mismatch shifts every later value.
        id = in.readInt();
        chatId = in.readInt();
        countryCode = in.readString();
        city = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        domainName = in.readString();
        index = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDomainName() {
        return domainName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(chatId);
        dest.writeString(countryCode);
        dest.writeString(city);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(domainName);
        // index goes last, which is why the private constructor reads it last.
        dest.writeInt(index);
    }

    public static final Creator<VpnServer> CREATOR = new Creator<VpnServer>() {
        @Override
        public VpnServer createFromParcel(Parcel in) {
            return new VpnServer(in);
        }

        @Override
        public VpnServer[] newArray(int size) {
            return new VpnServer[size];
        }
    };
}
