/*
 * Holds eight string fields, from id and level settings to an API key, profile details and plan,
 * read and written through plain getters and setters. Instances move between Android components as
 * a Parcelable: writeToParcel and the private Parcel constructor handle the fields in one fixed
 * order, and CREATOR rebuilds instances from a Parcel.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthData implements Parcelable {

    private String id;
    private String level_id;
    private String level_type;
    private String apiKey;
    private String email;
    private String fullName;
    private String avatar_url;
    private String plan;

    /**
     * Starts every field non-null: id and level_id as "0", level_type as "free" and the other five
     * as empty strings, so getters return these values until a setter runs.
     */
    public AuthData() {

        id = "0";
        level_id = "0";
        level_type = "free";
        apiKey = "";
        email = "";
        fullName = "";
        avatar_url = "";
        plan = "";
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLevel_id() {
        return level_id;
    }

    public void setLevel_id(String level_id) {
        this.level_id = level_id;
    }

    public String getLevel_type() {
        return level_type;
    }

    public void setLevel_type(String level_type) {
        this.level_type = level_type;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    @Override
    public String toString() {

        // Joins all eight fields as name=value pairs, in a different order from the parcel, with
        // plan printed before avatar.
        String s = "id=" + id + ", level_id=" + level_id + ", level_type=" + level_type + ", apiKey=" + apiKey +
                    ", email=" + email + ", fullName=" + fullName + ", plan=" + plan + ", avatar=" + avatar_url;

        return s;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Writes the eight strings in a fixed order; the Parcel constructor reads them back by
        // position only, so a reorder here without the same change there would swap values between
        // fields.
        dest.writeString(id);
        dest.writeString(level_id);
        dest.writeString(level_type);
        dest.writeString(apiKey);
        dest.writeString(email);
        dest.writeString(fullName);
        dest.writeString(avatar_url);
        dest.writeString(plan);
    }

    @Override
    public int describeContents(){
        return 0;
    }


    /**
     * Reads the fields by position; a field written as null comes back as null, not as the
     * defaults of the public constructor.
     */
    private AuthData(Parcel in){

        id = in.readString();
        level_id = in.readString();
        level_type = in.readString();
        apiKey = in.readString();
        email = in.readString();
        fullName = in.readString();
        avatar_url = in.readString();
        plan = in.readString();
    }


    /**
     * Parcelable entry point; createFromParcel delegates to the private constructor and newArray
     * returns a null-filled array of the requested size.
     */
    public static final Creator<AuthData> CREATOR = new Creator<AuthData>(){

        public AuthData createFromParcel(Parcel in) {
            return new AuthData(in);
        }

        public AuthData[] newArray(int size) {
            return new AuthData[size];
        }
    };
}
