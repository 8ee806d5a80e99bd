/*
 * Gson target for a JSON object whose "shop" key holds an array of ShopModel.
 */
package calneno.model;

import com.google.gson.annotations.SerializedName;

public class ShopModelResult {
    @SerializedName("shop")
    public ShopModel[] shop;
}
