/*
 * Holds one beacon's identifiers, distance and interval strings, and compares beacons by value
 * once the other beacon's uuid, minor and major IDs are all set.
 */
package calneno.model;

import com.example.utils.Utils;

public class BeaconModel {
    public String far_interval;
    public String near_interval;
    public String uuid;
    public String minorID;
    public String majorID;
    public Utils.BeaconDistance distance;

    @Override
    public boolean equals(Object obj) {
      
        if(obj instanceof BeaconModel)
        {
            BeaconModel check = (BeaconModel)obj;
            // If the other beacon lacks any of the three IDs, equality falls back to identity.
            // Otherwise uuid, minor and major strings and the same distance constant must all
            // match.
            if(check.uuid == null || check.minorID == null || check.majorID == null) {
                return super.equals(obj);
            }else {
                return check.uuid.equals(uuid) && check.distance==distance && check.minorID.equals(minorID) && check.majorID.equals(majorID);
            }

        }else {
            return super.equals(obj);
        }
    }

}
