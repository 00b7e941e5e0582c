/*
 * Binds each order group from a JSON array into a row showing its id, number, total and time, with
 * a nested ListView of its child orders. The voucher, pay and comment buttons appear only when the
 * group's flags ask for them. The voucher and pay buttons share the adapter's own onClick, which
 * dispatches on view id. The pay URL passes from getView to onClick through the pay button's tag.
 * The comment button gets a listener for each row that gathers the commentable child orders into
 * CommentModel objects and passes them to CommentAddActivity.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.MyVoucherListActivity;
import com.renbetro.client.user.activity.PayMethodActivity;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.ui.CommentAddActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderAdapter extends JsonArrayBaseAdapter implements View.OnClickListener {

	public MyOrderAdapter(Activity activity, JSONArray jsonData) {
		super(activity, jsonData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and lookups happen only for a new row; a recycled row takes its cached holder
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_my_order2, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_order_group_title);
			holder.tvOrderNumber = (TextView) convertView.findViewById(R.id.tv_order_num);
			holder.tvTotalPrice = (TextView) convertView.findViewById(R.id.tv_total_price);
			holder.tvOrderAddedTime = (TextView) convertView.findViewById(R.id.tv_order_time);
			holder.btnViewVoucher = (Button) convertView.findViewById(R.id.btn_view_voucher);
			holder.btnToPay = (Button) convertView.findViewById(R.id.btn_to_pay);
			holder.lvChildOrder = (ListView) convertView.findViewById(R.id.lv_child_order);
			holder.btnToComment = (Button) convertView.findViewById(R.id.btn_add_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A JSONException here is only logged, so every view bound after the failing key keeps the
		// values of the group this recycled row showed before.
		try {
			JSONObject orderGroup = mJsonData.getJSONObject(position);

			// Final so the comment listener below reads this group's children when it is tapped.
			final JSONArray childOrderData = orderGroup.getJSONArray("data");
			// A new ChildOrderAdapter is built on every bind, so the nested list always shows the
			// current group's children.
			holder.lvChildOrder.setAdapter(new ChildOrderAdapter(mActivity, orderGroup.getJSONArray("data")));
			holder.tvTitle.setText(mActivity.getText(R.string.order_group_id) + ": " + orderGroup.getString("ordergroupid"));
			holder.tvOrderNumber.setText(mActivity.getText(R.string.order_num) + ": " + orderGroup.getString("num"));

			holder.tvTotalPrice.setText(mActivity.getText(R.string.total_price) + ": ￥" + orderGroup.getString("money"));
			holder.tvOrderAddedTime.setText(mActivity.getText(R.string.order_add_time) + ": " + orderGroup.getString("addtime"));

			boolean isShowViewVoucher = orderGroup.getBoolean("is_view_ticket");
			boolean isShowToPay = orderGroup.getBoolean("is_need_pay");
			boolean isShowToComment = orderGroup.getBoolean("is_need_comment");
			// The tag is set before the flag check, so the pay button carries this group's URL
			// even when hidden; onClick reads it back.
			holder.btnToPay.setTag(orderGroup.getString("pay_url"));

			// Each button gets both its visibility and its listener in both branches, because a
			// recycled row may still hold the previous group's visible button and listener.
			if (isShowViewVoucher) {
				holder.btnViewVoucher.setVisibility(View.VISIBLE);
				holder.btnViewVoucher.setOnClickListener(this);
			} else {
				holder.btnViewVoucher.setVisibility(View.GONE);
				holder.btnViewVoucher.setOnClickListener(null);
			}

			if (isShowToPay) {
				holder.btnToPay.setVisibility(View.VISIBLE);
				holder.btnToPay.setOnClickListener(this);
			} else {
				holder.btnToPay.setVisibility(View.GONE);
				holder.btnToPay.setOnClickListener(null);
			}

			if (isShowToComment) {
				holder.btnToComment.setVisibility(View.VISIBLE);
				// A new listener on each bind captures this group's childOrderData.
				holder.btnToComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent toComment = new Intent(mActivity, CommentAddActivity.class);
						ArrayList<CommentModel> comments = new ArrayList<CommentModel>();
						// Children whose commentStatus is false are skipped. A child missing a key
						// throws inside its own try, is logged, and the loop moves on to the next
						// child.
						for (int i = 0; i < childOrderData.length(); i++) {
							try {
								JSONObject childOrder = childOrderData.getJSONObject(i);
								if (childOrder.getBoolean("commentStatus")) {
									CommentModel comment = new CommentModel();
									comment.setIvProductUrl(childOrder.getString("comment_img"));
									comment.setTitle(childOrder.getString("comment_title"));
									comment.setPrice(childOrder.getString("comment_money1"));
									comment.setProductId(childOrder.getString("comment_productsId"));
									comment.setOrderId(childOrder.getString("productorderid"));
									comment.setOrderType(childOrder.getString("producttype"));
									comments.add(comment);
								}
								// With an empty childOrderData the loop never runs, so the
								// activity starts with no "comments" extra. If children exist but
								// none qualify, the extra holds an empty list.
								toComment.putExtra("comments", comments);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mActivity.startActivity(toComment);
					}
				});
			} else {
				holder.btnToComment.setVisibility(View.GONE);
				holder.btnToComment.setOnClickListener(null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView tvTitle, tvOrderNumber, tvTotalPrice, tvOrderAddedTime;
		Button btnViewVoucher, btnToPay, btnToComment;
		ListView lvChildOrder;
	}

	/**
	 * Only the voucher and pay buttons are registered with this listener, and only while getView
	 * has made them visible.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_view_voucher:
			Intent toVoucher = new Intent(mActivity, MyVoucherListActivity.class);
			mActivity.startActivity(toVoucher);
			break;
		case R.id.btn_to_pay:
			Intent toPay = new Intent(mActivity, PayMethodActivity.class);
			// The pay_url string that getView stored as this button's tag.
			String payUrl = (String) v.getTag();
			toPay.putExtra("url", payUrl);
			mActivity.startActivity(toPay);
			break;
		}
	}
}
