/*
 * Shop record filled from JSON by Gson. Each SerializedName annotation maps a JSON key to the
 * field below it. A shop carries two sets of proximity, major and minor beacon identifiers, plus
 * far, near and middle images and messages, intervals, an iBeacon message and flag, and store
 * links. Two AltBeacon Region fields sit outside the annotated mapping and start null. Equality
 * looks only at shop_id, so two records for the same shop compare equal whatever their other
 * fields hold.
 */
package calneno.model;

import com.google.gson.annotations.SerializedName;

import org.altbeacon.beacon.Region;

public class ShopModel {
    @SerializedName("shop_id")
    public String shop_id;

    @SerializedName("major_uuid")
    public String major_uuid;

    @SerializedName("proximity_uuid")
    public String proximity_uuid;

    @SerializedName("minor_uuid")
    public String minor_uuid;

    /**
     * Second identifier set alongside the first, using the same three key kinds with a "2" suffix.
     */
    @SerializedName("major_uuid2")
    public String major_uuid2;

    @SerializedName("proximity_uuid2")
    public String proximity_uuid2;

    @SerializedName("minor_uuid2")
    public String minor_uuid2;

    @SerializedName("far_image")
    public String far_image;

    /**
     * Declared as Double rather than double, so a missing JSON key leaves null instead of zero.
     */
    @SerializedName("far_interval")
    public Double far_interval;

    @SerializedName("far_msg")
    public String far_msg;

    @SerializedName("near_image")
    public String near_image;

    @SerializedName("near_interval")
    public Double near_interval;

    @SerializedName("near_msg")
    public String near_msg;

    @SerializedName("middle_image")
    public String middle_image;

    @SerializedName("middle_msg")
    public String middle_msg;

    @SerializedName("ibeacon_msg")
    public String ibeacon_msg;

    @SerializedName("ibecon_flag")
    public String ibecon_flag;

    @SerializedName("app_store_url")
    public String app_store_url;

    @SerializedName("google_play_url")
    public String google_play_url;

    /**
     * Start null until assigned; nothing in this class sets them.
     */
    public Region near_beacon = null;
    public Region far_beacon = null;

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof ShopModel) {

            ShopModel check = (ShopModel) obj;

            // Only shop_id decides equality. If the argument's shop_id is null, this call throws
            // NullPointerException.
            return check.shop_id.equals(shop_id);
        } else {

            return super.equals(obj);
        }
    }
}
