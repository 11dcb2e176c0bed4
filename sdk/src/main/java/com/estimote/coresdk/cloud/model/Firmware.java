/*
 * Describes a firmware build with its software and hardware versions, two URLs and a changelog,
 * read from JSON and passed between Android components as a Parcelable. All five fields are final
 * Strings, set once by the public constructor or by the private parcel constructor.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class Firmware implements Parcelable {

    @SerializedName("software")
    public final String software;
    @SerializedName("hardware")
    public final String hardware;
    @SerializedName("url")
    public final String url;
    /**
     * A second URL beside url; nothing in this class chooses between them.
     */
    @SerializedName("rescue_url")
    public final String rescueUrl;
    @SerializedName("changelog")
    public final String changelog;

    public Firmware(final String software, final String hardware, final String url, final String rescueUrl,
                    final String changelog) {
        this.software = software;
        this.hardware = hardware;
        this.url = url;
        this.rescueUrl = rescueUrl;
        this.changelog = changelog;
    }

    @Override
    public String toString() {
        return "Firmware{" +
                "software='" + software + '\'' +
                ", hardware='" + hardware + '\'' +
                ", url='" + url + '\'' +
                ", rescueUrl='" + rescueUrl + '\'' +
                ", changelog='" + changelog + '\'' +
                '}';
    }

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Firmware> CREATOR = new Parcelable.Creator<Firmware>() {

        @Override
        public Firmware createFromParcel(Parcel source) {
            return new Firmware(source);
        }

        @Override
        public Firmware[] newArray(int size) {
            return new Firmware[size];
        }
    };

    /**
     * Reads the five strings in the order writeToParcel writes them. The two methods must change
     * together, or later fields land in the wrong slot.
     */
    private Firmware(Parcel parcel) {
        this.software = parcel.readString();
        this.hardware = parcel.readString();
        this.url = parcel.readString();
        this.rescueUrl = parcel.readString();
        this.changelog = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(software);
        dest.writeString(hardware);
        dest.writeString(url);
        dest.writeString(rescueUrl);
        dest.writeString(changelog);
    }
}
