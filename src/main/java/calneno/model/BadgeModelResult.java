/*
 * Gson target for a JSON object whose "badget" key holds one integer.
 */
package calneno.model;

import com.google.gson.annotations.SerializedName;

public class BadgeModelResult {
    @SerializedName("badget")
    public int badget;
}
