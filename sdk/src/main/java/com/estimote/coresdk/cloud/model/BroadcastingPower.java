package com.estimote.coresdk.cloud.model;

/**
 * Transmit power levels, weakest first. On the wire a level is its power in dBm, a JSON number.
 */
public enum BroadcastingPower {
    LEVEL_1(-30),
    LEVEL_2(-20),
    LEVEL_3(-16),
    LEVEL_4(-12),
    LEVEL_5(-8),
    LEVEL_6(-4),
    LEVEL_7(0),
    LEVEL_8(4);

    public final int powerInDbm;

    BroadcastingPower(int powerInDbm) {
        this.powerInDbm = powerInDbm;
    }

    /**
     * Exact match on powerInDbm; a value that is no level gives null.
     */
    public static BroadcastingPower fromDbm(int powerInDbm) {
        for (BroadcastingPower power : BroadcastingPower.values()) {
            if (power.powerInDbm == powerInDbm) return power;
        }
        return null;
    }
}
