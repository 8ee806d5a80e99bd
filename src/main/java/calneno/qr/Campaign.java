/*
 * Immutable campaign read from one JSON object of the campaign list; missing keys give 0 or an
 * empty string, and campaigns order by category, then by end date.
 */
package calneno.qr;

import org.json.JSONObject;

/**
 * One campaign of the campaign list; campaigns sort by category, then by end date.
 */
public class Campaign implements Comparable<Campaign> {
    private final int category;
    private final String name;
    private final String body;
    private final String campaignEndDate;

    public Campaign(JSONObject json) {
        category = json.optInt("category");
        name = json.optString("name");
        body = json.optString("body");
        campaignEndDate = json.optString("end_date");
    }

    public int getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getBody() {
        return body;
    }

    public String getCampaignEndDate() {
        return campaignEndDate;
    }

    @Override
    public int compareTo(Campaign other) {
        if (category != other.category) {
            return category < other.category ? -1 : 1;
        }
        // End dates compare as text, character by character, which matches time order only while
        // all dates share one fixed-width layout such as yyyy-MM-dd HH:mm:ss.
        return campaignEndDate.compareTo(other.campaignEndDate);
    }
}
