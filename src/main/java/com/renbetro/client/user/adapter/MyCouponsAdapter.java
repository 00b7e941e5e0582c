/*
 * Binds each coupon object from a JSON array into a list row that can be expanded. getView
 * inflates a row once and caches its child views in a ViewHolder kept as the view's tag. On every
 * call it sets the date caption from the adapter's coupon type and fills the code, time,
 * description, discount and product types from the coupon at that position. It then resets the row
 * to collapsed. Tapping the row toggles its detail container with a fade-in and swaps the
 * indicator arrow between pointing right and pointing down.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponsAdapter extends JsonArrayBaseAdapter implements View.OnClickListener {
	/**
	 * Set once in the constructor; it picks the caption that every row shows beside its date:
	 * valid date, use date or expired date.
	 */
	private CouponsType mCouponsType;

	@Override
	public void onClick(View v) {
		if (v.getVisibility() == View.GONE) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
	}

	public enum CouponsType {
		NOT_USE, USED, EXPIRED
	};

	/**
	 * getView reads its rows through mJsonData, indexed by list position, and needs one JSONObject
	 * per coupon.
	 */
	public MyCouponsAdapter(Activity activity, JSONArray jsonData, CouponsType couponsType) {
		super(activity, jsonData);
		mCouponsType = couponsType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row pays for inflation and the findViewById lookups; a recycled row reuses
		// the references cached in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_my_coupon, parent, false);
			holder = new ViewHolder();
			holder.vgContainer = (ViewGroup) convertView.findViewById(R.id.container);
			holder.tvCouponCode = (TextView) convertView.findViewById(R.id.tv_coupons_code);
			holder.tvLabelExpired = (TextView) convertView.findViewById(R.id.tv_label_expired_date);
			holder.tvExpired = (TextView) convertView.findViewById(R.id.tv_expired_date);
			holder.tvUseRule = (TextView) convertView.findViewById(R.id.tv_use_rule);
			holder.tvProductType = (TextView) convertView.findViewById(R.id.tv_product_type);
			holder.ivTitle = (ImageView) convertView.findViewById(R.id.iv_ex_title);
			holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing or mistyped key throws JSONException, which is only logged, so every field
		// after the failing key keeps the text of the coupon this recycled view last showed.
		try {
			switch (mCouponsType) {
			case NOT_USE:
				holder.tvLabelExpired.setText(R.string.valid_date);
				break;
			case USED:
				holder.tvLabelExpired.setText(R.string.use_date);
				break;
			case EXPIRED:
				holder.tvLabelExpired.setText(R.string.expired_date);
				break;
			}
			// position indexes mJsonData directly, so it must be less than the array's length.
			JSONObject coupon = mJsonData.getJSONObject(position);
			holder.tvCouponCode.setText(coupon.getString("coupon_code"));
			holder.tvExpired.setText(coupon.getString("time"));
			holder.tvUseRule.setText(coupon.getString("des"));
			holder.tvValue.setText("￥" + coupon.getString("discount_money"));

			// 0 means the coupon only applies to the listed product types
			if (coupon.getInt("producttypesall") == 0) {
				JSONObject productTypes = coupon.getJSONObject("producttypes");
				Iterator<String> it = productTypes.keys();
				String resultProductType;
				StringBuilder sbProductType = new StringBuilder();
				while (it.hasNext()) {
					// Appends each value of producttypes, in the order keys() returns them,
					// followed by '、'. For example, {"a":"Hotel","b":"Tour"} builds "Hotel、Tour、".
					sbProductType.append(productTypes.getString(it.next()) + "、");
				}
				resultProductType = sbProductType.toString();
				// Drops the one trailing separator. An empty producttypes object gives an empty
				// string, which fails this test and is shown as is.
				if (resultProductType.endsWith("、")) {
					resultProductType = resultProductType.substring(0, resultProductType.length() - 1);
				}

				holder.tvProductType.setText(resultProductType);
			} else {
				holder.tvProductType.setText(R.string.all_type);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		final ViewHolder finalHolder = holder;
		// A new listener on every bind keeps finalHolder paired with the holder of the view being
		// reused. Each bind starts closed, so a reused row doesn't show the last coupon's state.
		holder.vgContainer.setVisibility(View.GONE);
		holder.ivTitle.setImageResource(R.drawable.indicator_right_green);
		// v is the row itself, so the lookup finds this row's container; the fade-in plays only
		// when the row opens.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup vg = (ViewGroup) v.findViewById(R.id.container);
				if (vg.getVisibility() == View.GONE) {
					Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
					vg.setAnimation(animation);
					vg.setVisibility(View.VISIBLE);
					finalHolder.ivTitle.setImageResource(R.drawable.indicator_bottom_green);
				} else {
					vg.setVisibility(View.GONE);
					finalHolder.ivTitle.setImageResource(R.drawable.indicator_right_green);
				}
			}
		});

		return convertView;
	}

	/**
	 * Filled once for each inflated row and reused every time that view is recycled.
	 */
	private class ViewHolder {
		ViewGroup vgContainer;
		TextView tvCouponCode, tvLabelExpired, tvExpired, tvUseRule, tvProductType, tvValue;
		ImageView ivTitle;
	}
}
