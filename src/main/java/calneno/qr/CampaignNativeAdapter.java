/*
 * List adapter that shows campaigns from the caller's list, one inflated row each. The base
 * ArrayAdapter gets no items, so getCount and getView read the list field directly. Each getView
 * call inflates a new row, whose layout, views and drawables are found by resource name through
 * Utils.getIDFromResource. The row is filled according to the campaign's category, and the last
 * row hides its bottom border. The row is then scaled by MultipleScreen and tagged with its
 * campaign. The shared click listener reads that tag and passes the campaign to the hosting
 * activity, which must be a CampaignNativeActivity.
 */
package calneno.qr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.demoqrcode.CampaignNativeActivity;
import com.example.utils.MultipleScreen;
import com.example.utils.Utils;

import java.util.ArrayList;

public class CampaignNativeAdapter extends ArrayAdapter<Campaign> {
	private ArrayList<Campaign> list;
	private Activity activity;

	public CampaignNativeAdapter(Activity activity, ArrayList<Campaign> list) {
		// Resource 0 and no objects leave the base adapter's own storage empty, which is why
		// getCount is overridden to use the list.
		super(activity, 0);
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Written to a field shared with rowClick. The row tag set below is what keeps each row's
		// own campaign.
		campaign = list.get(position);

		int rowId = Utils.getIDFromResource(activity, "campaign_item_category",
				"layout");
		// Inflated with no parent, and convertView is never reused, so each call builds a fresh
		// row.
		View rowView = LayoutInflater.from(activity).inflate(rowId, null);

		TextView txtDate = (TextView) rowView.findViewById(Utils
				.getIDFromResource(activity, "tv_campaign_category_date_time",
						"id"));

		int iconId;
		ImageView img = (ImageView) rowView.findViewById(Utils
				.getIDFromResource(activity, "img_category", "id"));
		// Category 1 shows the formatted end date. Any other value uses the second icon and hides
		// the date, but INVISIBLE still keeps its space.
		if (campaign.getCategory() == 1) {
			iconId = Utils.getIDFromResource(activity,
					"ic_campaign_category_01", "drawable");
			txtDate.setText(Utils.getDateFormat1(campaign.getCampaignEndDate()));
			txtDate.setVisibility(View.VISIBLE);
		} else {
			iconId = Utils.getIDFromResource(activity,
					"ic_campaign_category_02", "drawable");
			txtDate.setVisibility(View.INVISIBLE);
		}
		img.setImageResource(iconId);

		TextView txtDescription = (TextView) rowView
				.findViewById(Utils.getIDFromResource(activity,
						"tv_campaign_category_description", "id"));
		txtDescription.setText(campaign.getBody());

		TextView txtName = (TextView) rowView.findViewById(Utils
				.getIDFromResource(activity, "tv_campaign_category_title", "id"));
		txtName.setText(campaign.getName());

		// Only the final row hides its border line. For example, with 5 campaigns that is position
		// 4.
		if (position == getCount() - 1) {
			View tvBold = rowView
					.findViewById(Utils.getIDFromResource(activity,
							"tv_border_line", "id"));

			tvBold.setVisibility(View.INVISIBLE);
		}
		MultipleScreen mScreen = new MultipleScreen(activity);
		mScreen.resizeAllView((ViewGroup) rowView);

		// set listener
		rowView.setOnClickListener(rowClick);
		// rowClick reads this tag back to learn which campaign was tapped.
		rowView.setTag(campaign);
		return rowView;
	}

	private Campaign campaign;

	View.OnClickListener rowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag comes from the row, not the shared field. The cast that follows throws
			// ClassCastException if the adapter was built with another Activity type.
			campaign = (Campaign) v.getTag();
			((CampaignNativeActivity) activity).setCampaignDetail(campaign);
		}
	};
}
