package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * The account returned by login. Only plain fields, because the logged-in user is also stored and
 * read back with a default Gson. A password reminder sends a User holding just the email.
 */
public class User {

    @SerializedName("id")
    public Integer id;

    @SerializedName("username")
    public String username;

    @SerializedName("email")
    public String email;
}
