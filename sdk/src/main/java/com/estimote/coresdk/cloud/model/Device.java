/*
 * Describes a device record as exchanged in JSON, with no behaviour of its own. Each nested static
 * class mirrors one nested JSON object, and @SerializedName binds each snake_case key to a Java
 * field, including where the two names differ. The outer Device ties them together: status report,
 * current and pending settings, shadow, IoT app state, LTE usage, heartbeat and carrier report.
 * Nearly every field is a reference type, so a key missing from the JSON leaves null rather than a
 * default. Carrier's int fields are the exception and read 0. Every field is public and mutable,
 * so any holder of an instance can change it.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Has no constructor logic and checks nothing, so any nested object below may be null and callers
 * must test it before reading its fields.
 */
public class Device {

    /**
     * Filled from the status_report object; every field is nullable, so battery values, for
     * example, are null rather than 0 when they were not sent.
     */
    public static class Status {
        @SerializedName("estimated_battery_lifetime")
        public Integer estimatedBatteryLifetime;

        @SerializedName("battery_voltage")
        public Float batteryVoltage;

        @SerializedName("battery_percentage")
        public Float batteryPercentage;

        @SerializedName("firmware_version")
        public String firmwareVersion;

        /**
         * How this Date is parsed from JSON text depends on the date handling of the Gson instance
         * that reads it, not on anything here; the same holds for the other Date fields in this
         * file.
         */
        @SerializedName("last_synced")
        public Date lastSynced;

        @SerializedName("clock_offset")
        public Integer clockOffset;
    }

    /**
     * Coordinates and a postal address as separate nullable parts; nothing here keeps latitude and
     * longitude consistent with the address strings.
     */
    public static class Location {
        @SerializedName("location_id")
        public Integer locationId;

        @SerializedName("latitude")
        public Double latitude;

        @SerializedName("longitude")
        public Double longitude;

        @SerializedName("accuracy")
        public Double accuracy;

        @SerializedName("timezone")
        public String timezone;

        @SerializedName("country")
        public String country;

        @SerializedName("zipcode")
        public String zipcode;

        @SerializedName("state")
        public String state;

        @SerializedName("state_code")
        public String stateCode;

        @SerializedName("city")
        public String city;

        @SerializedName("street_name")
        public String streetName;

        @SerializedName("street_number")
        public String streetNumber;
    }

    public static class IndoorLocation {
        /**
         * The Java name id differs from the JSON key identifier, so it is the annotation, not the
         * field name, that fixes the wire format.
         */
        @SerializedName("identifier")
        public String id;

        @SerializedName("name")
        public String name;
    }

    /**
     * Nests Location and IndoorLocation; tags is null, not an empty list, when the key is missing.
     */
    public static class Shadow {
        @SerializedName("id")
        public Integer id;

        @SerializedName("name")
        public String name;

        @SerializedName("tags")
        public List<String> tags;

        @SerializedName("development_mode")
        public Boolean developmentMode;

        @SerializedName("location")
        public Location location;

        @SerializedName("indoor_location")
        public IndoorLocation indoorLocation;
    }

    public static class NdefRecord {
        @SerializedName("type")
        public NfcRecordType type;

        @SerializedName("extra")
        public String extra;

        @SerializedName("data")
        public String data;
    }

    /**
     * Byte is signed, so a value with the top bit set, such as 0x80, holds -128; mask with 0xFF
     * before treating config or port values as unsigned bits.
     */
    public static class Gpio {
        @SerializedName("config_0")
        public Byte config0;

        @SerializedName("config_1")
        public Byte config1;

        @SerializedName("config_2")
        public Byte config2;

        @SerializedName("config_3")
        public Byte config3;

        @SerializedName("port_data")
        public Byte portData;

        @SerializedName("interrupt_enabled")
        public Boolean interruptEnable;

        /**
         * The field keeps its underscore name as it stands; only the annotation decides the JSON
         * key.
         */
        @SerializedName("gpio_0_state_led_indicator_enabled")
        public Boolean reflect_gpio_0_state_on_led;
    }

    /**
     * Carries the same four attributes twice, an unprefixed group and a current_ prefixed group,
     * so a caller can compare them side by side; uapp_status is a free string, not an enum.
     */
    public static class IotApp {
        @SerializedName("app_id")
        public String appId;

        @SerializedName("app_release")
        public Integer appRelease;

        @SerializedName("app_name")
        public String appName;

        @SerializedName("release_id")
        public String releaseId;

        @SerializedName("current_app_id")
        public String currentAppId;

        @SerializedName("current_app_release")
        public Integer currentAppRelease;

        @SerializedName("current_app_name")
        public String currentAppName;

        @SerializedName("current_release_id")
        public String currentReleaseId;

        @SerializedName("uapp_status")
        public String uappStatus;

        @SerializedName("uapp_installation_error")
        public Boolean uappInstallationError;
    }

    /**
     * Base of every advertiser type; subclasses add their own keys on top of these five. Gson
     * builds the element type declared in Advertisers rather than a subclass chosen from the JSON,
     * so the field declaration fixes the concrete type.
     */
    public static class Advertiser {

        @SerializedName("name")
        public String name;

        @SerializedName("enabled")
        public Boolean enabled;

        @SerializedName("power")
        public Integer power;

        @SerializedName("index")
        public Integer index;

        @SerializedName("interval")
        public Integer interval;
    }

    public static class Security {
        @SerializedName("enabled")
        public Boolean enabled;

        @SerializedName("interval_scaler")
        public Integer intervalScaler;
    }

    /**
     * uuid is bound to java.util.UUID, so the JSON value has to be a UUID in its standard text
     * form for Gson to read it.
     */
    public static class BeaconAdvertiser extends Advertiser {
        @SerializedName("major")
        public Integer major;

        @SerializedName("minor")
        public Integer minor;

        @SerializedName("uuid")
        public UUID uuid;

        /**
         * A nested object that is null when the security key is absent.
         */
        @SerializedName("security")
        public Security security;

        @SerializedName("non_strict_mode_enabled")
        public Boolean nonStrictMode;
    }

    /**
     * Declares major, minor and uuid again instead of extending BeaconAdvertiser. A
     * NearableAdvertiser is therefore not a BeaconAdvertiser, and code handling both must treat
     * each type separately.
     */
    public static class NearableAdvertiser extends Advertiser {
        @SerializedName("major")
        public Integer major;

        @SerializedName("minor")
        public Integer minor;

        @SerializedName("uuid")
        public UUID uuid;

        @SerializedName("eddystone_url")
        public String eddystoneUrl;

        @SerializedName("broadcasting_scheme")
        public NearableMode broadcastingScheme;
    }

    public static class EddystoneUidAdvertiser extends Advertiser {
        /**
         * The Java names namespace and instance differ from the JSON keys namespace_id and
         * instance_id.
         */
        @SerializedName("namespace_id")
        public String namespace;

        @SerializedName("instance_id")
        public String instance;
    }

    public static class EddystoneEidAdvertiser extends Advertiser {
        /**
         * Shares the key interval_scaler with Security, but it is a separate field on this type.
         */
        @SerializedName("interval_scaler")
        public Integer intervalScaler;

        @SerializedName("identity_key")
        public String identityKey;
    }

    public static class EddystoneUrlAdvertiser extends Advertiser {
        @SerializedName("url")
        public String url;
    }

    public static class GenericAdvertiser extends Advertiser {
        @SerializedName("payload")
        public String payload;
    }

    public static class ConnectivityAdvertiser extends Advertiser {

        @SerializedName("shake_to_connect_enabled")
        public Boolean shakeToConnectEnabled;

        @SerializedName("near_to_connect_enabled")
        public Boolean nearToConnectEnabled;
    }

    public static class MeshAdvertiser extends Advertiser {
        @SerializedName("mesh_identifier")
        public Integer meshIdentifier;

        @SerializedName("settings_version")
        public Integer settingsVersion;

        @SerializedName("mesh_key")
        public String meshKey;

        /**
         * The Java name syncList differs from the JSON key synchronisation_list.
         */
        @SerializedName("synchronisation_list")
        public List<String> syncList;

        @SerializedName("hop_counter")
        public Integer hopCounter;

        @SerializedName("settings_sync_enabled")
        public Boolean settingsSyncEnabled;

        @SerializedName("firmware_sync_enabled")
        public Boolean firmwareSyncEnabled;

        @SerializedName("nearables_scan_enabled")
        public Boolean nearablesScanEnabled;
    }

    public static class LinkNetworkAdvertiser extends Advertiser {
        @SerializedName("domain")
        public String domain;

        @SerializedName("link_id")
        public Integer linkId;

        /**
         * The Java name measuredPeriod differs from the JSON key measurement_period. As a signed
         * Byte it holds only -128 to 127.
         */
        @SerializedName("measurement_period")
        public Byte measuredPeriod;
    }

    public static class EstimoteSecureMonitoring {
        @SerializedName("enabled")
        public Boolean enabled;

        @SerializedName("krps")
        public Integer krps;

        @SerializedName("prps")
        public Integer prps;

        @SerializedName("seed")
        public String seed;
    }

    /**
     * Holds one list per advertiser kind, keyed by JSON name. Any list is null when its key is
     * absent, and the declared element type decides which class Gson creates for its items.
     */
    public static class Advertisers {
        @SerializedName("ibeacon")
        public List<BeaconAdvertiser> iBeacon;

        @SerializedName("eddystone_uid")
        public List<EddystoneUidAdvertiser> eddystoneUid;

        @SerializedName("eddystone_eid")
        public List<EddystoneEidAdvertiser> eddystoneEid;

        @SerializedName("eddystone_url")
        public List<EddystoneUrlAdvertiser> eddystoneUrl;

        /**
         * These three lists use the base Advertiser type, so only name, enabled, power, index and
         * interval are kept; Gson drops any other keys in those objects.
         */
        @SerializedName("eddystone_telemetry")
        public List<Advertiser> eddystoneTelemetry;

        @SerializedName("estimote_telemetry")
        public List<Advertiser> estimoteTelemetry;

        @SerializedName("estimote_location")
        public List<Advertiser> estimoteLocation;

        @SerializedName("nearable")
        public List<NearableAdvertiser> nearable;

        @SerializedName("mesh")
        public List<MeshAdvertiser> mesh;

        @SerializedName("generic")
        public List<GenericAdvertiser> generic;

        @SerializedName("connectivity")
        public List<ConnectivityAdvertiser> connectivity;

        @SerializedName("link_network")
        public List<LinkNetworkAdvertiser> linkNetwork;
    }

    /**
     * Device-wide options, each null when not sent. Enable flags and their companion values, such
     * as motion_only_delay or dark_to_sleep_threshold, are separate fields, and nothing here ties
     * them together.
     */
    public static class GeneralSettings {
        @SerializedName("motion_detection_enabled")
        public Boolean motionDetection;

        @SerializedName("motion_only_enabled")
        public Boolean motionOnlyEnabled;

        @SerializedName("motion_only_delay")
        public Integer motionOnlyDelay;

        @SerializedName("dark_to_sleep_enabled")
        public Boolean darkToSleepEnabled;

        @SerializedName("dark_to_sleep_threshold")
        public Float darkToSleepThreshold;

        @SerializedName("flip_to_sleep_enabled")
        public Boolean flipToSleepEnabled;

        @SerializedName("smart_power_mode_enabled")
        public Boolean smartPowerModeEnabled;

        @SerializedName("temperature_offset")
        public Float temperatureOffset;

        @SerializedName("eddystone_configuration_service_enabled")
        public Boolean eddystoneConfigurationServiceEnabled;

        @SerializedName("automatic_firmware_update_enabled")
        public Boolean automaticFirmwareUpdateEnabled;

        @SerializedName("nfc_records")
        public List<NdefRecord> nfcRecords;

        @SerializedName("magnetometer_settings")
        public List<Integer> magnetometerSettings;

        @SerializedName("estimote_secure_monitoring")
        public EstimoteSecureMonitoring estimoteSecureMonitoring;

        @SerializedName("conditional_broadcasting")
        public ConditionalBroadcasting conditionalBroadcasting;
    }

    /**
     * The same shape serves the settings and pending_settings keys of Device and the settings key
     * of MeshInfo, so changing it changes all three.
     */
    public static class Settings {
        @SerializedName("general")
        public GeneralSettings generalSettings;

        @SerializedName("advertisers")
        public Advertisers advertisers;

        @SerializedName("gpio")
        public Gpio gpio;
    }

    /**
     * Repeats some Status keys (battery_percentage, firmware_version, last_synced), but these are
     * filled separately and can differ from the status report.
     */
    public static class Heartbeat {

        @SerializedName("battery_percentage")
        public Float batteryPercentage;

        @SerializedName("latitude")
        public Double latitude;

        @SerializedName("longitude")
        public Double longitude;

        @SerializedName("heartbeat_interval")
        public Long heartbeatInterval;

        @SerializedName("network_carrier")
        public String networkCarrier;

        @SerializedName("network_carrier_name")
        public String networkCarrierName;

        @SerializedName("connected_to_power")
        public Boolean connectedToPower;

        @SerializedName("firmware_version")
        public String firmwareVersion;

        @SerializedName("modem_firmware_version")
        public String modemFirmwareVersion;

        @SerializedName("formatted_address")
        public String formattedAddress;

        @SerializedName("imei_number")
        public String imeiNumber;

        @SerializedName("sim_card_number")
        public String simCardNumber;

        @SerializedName("last_synced")
        public Date lastSynced;
    }

    /**
     * Unlike the rest of this file these fields are primitive int, so a missing status or type key
     * reads 0 and cannot be told apart from a real 0.
     */
    public static class Carrier {
        @SerializedName("status")
        public int status;

        @SerializedName("type")
        public int type;

        @SerializedName("name")
        public String name;
    }

    public static class CarrierReport {
        @SerializedName("last_synced")
        public Date lastSynced;

        @SerializedName("carriers")
        public List<Carrier> carriers;
    }

    public static class LteDataUsage {
        @SerializedName("used_pings")
        public Integer usedPings;

        @SerializedName("period_from")
        public Date periodFrom;

        /**
         * usedData is a Long, so counts beyond the int range still fit.
         */
        @SerializedName("used_data")
        public Long usedData;
    }

    @SerializedName("identifier")
    public DeviceId identifier;

    @SerializedName("hardware_type")
    public String hardwareType;

    @SerializedName("hardware_revision")
    public String hardwareRevision;

    @SerializedName("hardware_footprint")
    public String hardwareFootprint;

    @SerializedName("color")
    public String color;

    @SerializedName("form_factor")
    public String formFactor;

    @SerializedName("status_report")
    public Status status;

    @SerializedName("settings")
    public Settings settings;

    /**
     * Holds the same Settings shape as settings; a field-by-field comparison of the two must treat
     * null as not sent rather than as a change.
     */
    @SerializedName("pending_settings")
    public Settings pendingSettings;

    @SerializedName("shadow")
    public Shadow shadow;

    @SerializedName("iot_app")
    public IotApp iotApp;

    @SerializedName("lte_data_usage")
    public LteDataUsage lteDataUsage;

    @SerializedName("heartbeat")
    public Heartbeat heartbeat;

    @SerializedName("carrier_report")
    public CarrierReport carrierReport;
}
