package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * Reply to exchangeChallenges: the cloud's response to the beacon_challenge it was sent, and the
 * cloud's own challenge, whose response goes back as cloud_challenge_response.
 */
public class ChallengeResponse {

    @SerializedName("beacon_challenge_response")
    public String beaconChallengeResponse;

    @SerializedName("cloud_challenge")
    public String cloudChallenge;
}
