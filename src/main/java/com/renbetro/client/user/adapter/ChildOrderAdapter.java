/*
 * Lists the child orders of an order from a JSON array and turns taps into WebViewActivity
 * launches. getView binds each row through a cached ViewHolder and shows room or adult/child
 * counts depending on producttype. It stores URLs where onClick can read them: the extra-info URL
 * goes in the button's tag, and the detail URL goes in the holder, which is itself the row's tag.
 * The adapter is the click listener for both the button and the whole row, and onClick tells them
 * apart by view id.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.WebViewActivity;
import com.renbetro.client.user.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildOrderAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity mActivity;
	private JSONArray mJsonData;
	private String[] mOrderDetailUrls;

	public ChildOrderAdapter(Activity activity, JSONArray jsonData) {
		mActivity = activity;
		mJsonData = jsonData;
		// The array passed in must be non-null here, because its length sizes mOrderDetailUrls.
		mOrderDetailUrls = new String[jsonData.length()];
	}

	@Override
	public int getCount() {
		// A null array counts as an empty list.
		return mJsonData != null ? mJsonData.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null array or an out-of-range position, because the JSONException is
		// swallowed.
		if (mJsonData != null) {
			try {
				return mJsonData.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: child views are looked up once and kept in a ViewHolder set as the
		// row's tag, which onClick later reads back.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_child_order, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvChildOrderId = (TextView) convertView.findViewById(R.id.tv_child_order_id);
			holder.tvAdultChildNumber = (TextView) convertView.findViewById(R.id.tv_adult_child_number);
			holder.tvRoomNumber = (TextView) convertView.findViewById(R.id.tv_room_number);
			holder.btnExtInfo = (Button) convertView.findViewById(R.id.btn_ext_info);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			holder.vgNumber = (ViewGroup) convertView.findViewById(R.id.vg_number);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject childOrder = mJsonData.getJSONObject(position);
			holder.tvTitle.setText(childOrder.getString("title"));
			holder.tvChildOrderId.setText(mActivity.getText(R.string.child_order_id)+ ": " + childOrder.getString("productorderid"));
			holder.tvStatus.setText(childOrder.getString("status_text"));
			holder.tvPrice.setText("￥" + childOrder.getString("money"));
			// producttype 1 shows only the room count, 3 shows both the room and adult/child
			// counts, and any other type shows only adult/child counts. Both texts are still set
			// below whatever their visibility.
			if (childOrder.getInt("producttype") == 1) {
				holder.tvRoomNumber.setVisibility(View.VISIBLE);
				holder.tvAdultChildNumber.setVisibility(View.GONE);
			} else if(childOrder.getInt("producttype") == 3){
				holder.tvRoomNumber.setVisibility(View.VISIBLE);
				holder.tvAdultChildNumber.setVisibility(View.VISIBLE);
			}else {
				holder.tvAdultChildNumber.setVisibility(View.VISIBLE);
				holder.tvRoomNumber.setVisibility(View.GONE);
			}
			holder.tvRoomNumber.setText(mActivity.getText(R.string.room_number)+ ": " + childOrder.getString("room_cnt"));
			holder.tvAdultChildNumber.setText(mActivity.getText(R.string.adult_number) + ": " +childOrder.getString("adult_cnt")+"  "
					+ mActivity.getText(R.string.child_numer) + ": " + childOrder.getString("child_cnt"));
			// optInt gives 0 for a missing flag, so the button appears only when both flags are
			// exactly 1. Its tag carries buchong_url for onClick.
			if (childOrder.optInt("is_have_ext") == 1 && childOrder.optInt("is_need_ext") == 1) {
				holder.btnExtInfo.setVisibility(View.VISIBLE);
				holder.btnExtInfo.setTag(childOrder.getString("buchong_url"));
				holder.btnExtInfo.setOnClickListener(this);
			} else {
				holder.btnExtInfo.setVisibility(View.GONE);
				// Clearing the listener keeps a recycled row from opening the extra-info page of
				// an order it showed earlier.
				holder.btnExtInfo.setOnClickListener(null);
			}
			// A missing h5_url stores an empty string rather than leaving the URL of the order
			// this recycled row showed before.
			holder.orderDetailUrl = childOrder.optString("h5_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole row routes clicks to onClick, where it is matched only if the row's root view
		// carries the id vg_child_order.
		convertView.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ext_info:
			// The tag was filled from buchong_url in getView and is passed to WebViewActivity
			// under the "url" extra.
			String extInfoUrl = (String) v.getTag();
			LogUtil.i(this, "补充信息url " + extInfoUrl);
			Intent toExtInfoUrl = new Intent(mActivity,WebViewActivity.class);
			toExtInfoUrl.putExtra("url", extInfoUrl);
			mActivity.startActivity(toExtInfoUrl);
			break;
		case R.id.vg_child_order:
			// The row's tag is its ViewHolder, so this opens the orderDetailUrl stored at the
			// row's latest bind.
			ViewHolder holder = (ViewHolder) v.getTag();
			Intent toOrderDetail = new Intent(mActivity,WebViewActivity.class);
			toOrderDetail.putExtra("url", holder.orderDetailUrl);
			mActivity.startActivity(toOrderDetail);
			break;
		default:
			break;
		}
	}

	private class ViewHolder {
		TextView tvTitle;
		TextView tvChildOrderId;
		TextView tvRoomNumber;
		TextView tvAdultChildNumber;
		Button btnExtInfo;
		TextView tvStatus;
		ViewGroup vgNumber;
		TextView tvPrice;
		String orderDetailUrl;
	}
}
