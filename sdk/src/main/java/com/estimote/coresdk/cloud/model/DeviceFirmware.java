/*
 * Describes one firmware build read from JSON and carries it between Android components as a
 * Parcelable. Every field is a final String. Several JSON keys differ from the Java names:
 * software comes from version, url from location and application from firmware_app_version. The
 * parcel constructor and writeToParcel must keep the same field order.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class DeviceFirmware implements Parcelable {

    @SerializedName("version")
    public final String software;
    @SerializedName("hardware")
    public final String hardware;
    @SerializedName("location")
    public final String url;
    @SerializedName("change_log")
    public final String changelog;
    @SerializedName("date")
    public final String date;
    @SerializedName("hash")
    public final String hash;
    @SerializedName("softdevice_version")
    public final String softdevice;
    @SerializedName("bootloader_version")
    public final String bootloader;
    @SerializedName("firmware_app_version")
    public final String application;

    public DeviceFirmware(final String software, final String hardware, final String url,
                          final String changelog, String date, String hash,
                          final String softdevice, final String bootloader, final String application) {
        this.software = software;
        this.hardware = hardware;
        this.url = url;
        this.changelog = changelog;
        this.date = date;
        this.hash = hash;
        this.softdevice = softdevice;
        this.bootloader = bootloader;
        this.application = application;
    }

    /**
     * Builds a partial description from three values. url, changelog, date, hash and softdevice
     * become empty strings rather than null, and application copies software, so ("1.0", "A",
     * "2.0") yields application "1.0" and bootloader "2.0".
     */
    public DeviceFirmware(final String software, final String hardware, final String bootloader) {
        this.software = software;
        this.hardware = hardware;
        this.url = "";
        this.changelog = "";
        this.date = "";
        this.hash = "";
        this.softdevice = "";
        this.bootloader = bootloader;
        this.application = software;
    }

    @Override
    public String toString() {
        // Labels itself Firmware, the same label Firmware.toString uses, so a log line does not
        // show which of the two classes printed it.
        return "Firmware{" +
                "software='" + software + '\'' +
                ", hardware='" + hardware + '\'' +
                ", url='" + url + '\'' +
                ", changelog='" + changelog + '\'' +
                ", date='" + date + '\'' +
                ", hash='" + hash + '\'' +
                ", softdevice='" + softdevice + '\'' +
                ", bootloader='" + bootloader + '\'' +
                ", application='" + application + '\'' +
                '}';
    }

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel; removing or
     * renaming it breaks unparcelling.
     */
    public static final Parcelable.Creator<DeviceFirmware> CREATOR = new Parcelable.Creator<DeviceFirmware>() {

        @Override
        public DeviceFirmware createFromParcel(Parcel source) {
            return new DeviceFirmware(source);
        }

        @Override
        public DeviceFirmware[] newArray(int size) {
            return new DeviceFirmware[size];
        }
    };

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them. Moving one line
     * without the matching write shifts every later field into the wrong slot.
     */
    private DeviceFirmware(Parcel parcel) {
        this.software = parcel.readString();
        this.hardware = parcel.readString();
        this.url = parcel.readString();
        this.changelog = parcel.readString();
        this.date = parcel.readString();
        this.hash = parcel.readString();
        this.softdevice = parcel.readString();
        this.bootloader = parcel.readString();
        this.application = parcel.readString();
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
        dest.writeString(changelog);
        dest.writeString(date);
        dest.writeString(hash);
        dest.writeString(softdevice);
        dest.writeString(bootloader);
        dest.writeString(application);
    }
}
