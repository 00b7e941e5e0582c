/*
 * Binds each voucher object into a row with a title bar and a detail panel that opens and closes.
 * The open or closed state is kept for each list position in titleContainerOpened, so a recycled
 * view is restored to the state of the position it now shows. The panel shows names, date, serial
 * and secret, room, adult and child counts chosen by type, contact data, and a status looked up in
 * the "ticket" SharedPreferences. It adds a map link unless both coordinates are "0". Buttons
 * resend the voucher by SMS after a confirmation, show the serial and secret as a QR code in a
 * popup, and open the product page in WebViewActivity.
 */
package com.renbetro.client.user.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.zxing.WriterException;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.WebViewActivity;
import com.renbetro.client.user.util.GoogleMapUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;
import com.renbetro.client.user.widget.CustomeLoadingDialog;
import com.zxing.encoding.EncodingHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVoucherAdapter extends JsonArrayBaseAdapter {
	/**
	 * Keys are list positions, not voucher ids; a position with no entry counts as closed.
	 */
	private Map<Integer, Boolean> titleContainerOpened = new HashMap<Integer, Boolean>();

	public MyVoucherAdapter(Activity activity, JSONArray jsonData) {
		super(activity, jsonData);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_my_voucher, parent, false);
			holder = new ViewHolder();
			holder.vgVoucherContainer = (ViewGroup) convertView.findViewById(R.id.voucher_container);
			holder.vgTitleContainer = (ViewGroup) convertView.findViewById(R.id.title_container);
			holder.tvExTitle = (TextView) convertView.findViewById(R.id.tv_ex_title);
			holder.ivExTitle = (ImageView) convertView.findViewById(R.id.iv_ex_title);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvMealName = (TextView) convertView.findViewById(R.id.tv_meal_name);
			holder.tvAppointTime = (TextView) convertView.findViewById(R.id.tv_apppoint_time);
			holder.tvVoucherNumber = (TextView) convertView.findViewById(R.id.tv_voucher_number);
			holder.tvVoucherPwd = (TextView) convertView.findViewById(R.id.tv_voucher_pwd);
			holder.tvRoomNumber = (TextView) convertView.findViewById(R.id.tv_room_number);
			holder.tvAdultNumber = (TextView) convertView.findViewById(R.id.tv_adult_number);
			holder.tvChildNumber = (TextView) convertView.findViewById(R.id.tv_child_number);
			holder.vgRoomNumber = (ViewGroup) convertView.findViewById(R.id.vg_room_number);
			holder.vgAdultNumber = (ViewGroup) convertView.findViewById(R.id.vg_adult_number);
			holder.vgChildNumber = (ViewGroup) convertView.findViewById(R.id.vg_child_number);
			holder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
			holder.btnQrcode = (Button) convertView.findViewById(R.id.btn_qrcode);
			holder.btnResendSms = (Button) convertView.findViewById(R.id.btn_resend_sms);
			holder.tvTelphone = (TextView) convertView.findViewById(R.id.tv_telphone);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			holder.tvEnAddress = (TextView) convertView.findViewById(R.id.tv_en_address);
			holder.btnProductDetail = (Button) convertView.findViewById(R.id.btn_product_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// Final so every click listener below reads this voucher's fields at the moment of the
			// tap.
			final JSONObject voucher = mJsonData.getJSONObject(position);
			holder.tvExTitle.setText(voucher.getString("title"));
			holder.ivExTitle.setImageResource(R.drawable.indicator_right_green);
			final ViewHolder finalHolder = holder;
			// Each toggle updates both the panel and the map, so a later rebind reproduces it. For
			// example, after opening position 4, scrolling away and back, get(4) is true and the
			// panel is shown again.
			holder.vgTitleContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (finalHolder.vgVoucherContainer.getVisibility() == View.GONE) {
						finalHolder.vgVoucherContainer.setVisibility(View.VISIBLE);
						finalHolder.ivExTitle.setImageResource(R.drawable.indicator_bottom_green);

						titleContainerOpened.put(position, true);
					} else {
						finalHolder.vgVoucherContainer.setVisibility(View.GONE);
						finalHolder.ivExTitle.setImageResource(R.drawable.indicator_right_green);

						titleContainerOpened.put(position, false);
					}

				}
			});

			// The null check comes first so that the comparison with false never unboxes a missing
			// entry; null and false both mean closed.
			if (titleContainerOpened.get(position) == null || titleContainerOpened.get(position) == false) {
				holder.vgVoucherContainer.setVisibility(View.GONE);
				holder.ivExTitle.setImageResource(R.drawable.indicator_right_green);

			} else {
				holder.vgVoucherContainer.setVisibility(View.VISIBLE);
				holder.ivExTitle.setImageResource(R.drawable.indicator_bottom_green);
			}

			// The name and the English name are stacked on two lines, and so are the meal names
			// below.
			holder.tvTitle.setText(voucher.getString("name") + "\n" + voucher.getString("nameEn"));
			holder.tvMealName.setText(voucher.getString("mealName") + "\n" + voucher.getString("mealNameEn"));
			holder.tvAppointTime.setText(voucher.getString("date"));
			holder.tvVoucherNumber.setText(voucher.getString("serialno"));
			holder.tvVoucherPwd.setText(voucher.getString("secret"));

			// type decides which count rows are shown: "1" shows rooms only, "3" shows rooms,
			// adults and children, and anything else shows adults and children. A count the voucher
			// lacks shows empty, so the rest of the row is still bound.
			if ("1".equals(voucher.getString("type"))) {
				holder.vgRoomNumber.setVisibility(View.VISIBLE);
				holder.vgAdultNumber.setVisibility(View.GONE);
				holder.vgChildNumber.setVisibility(View.GONE);
			} else if ("3".equals(voucher.optString("type"))) {
				holder.vgRoomNumber.setVisibility(View.VISIBLE);
				holder.vgAdultNumber.setVisibility(View.VISIBLE);
				holder.vgChildNumber.setVisibility(View.VISIBLE);
			} else {
				holder.vgRoomNumber.setVisibility(View.GONE);
				holder.vgAdultNumber.setVisibility(View.VISIBLE);
				holder.vgChildNumber.setVisibility(View.VISIBLE);
			}

			holder.tvRoomNumber.setText(voucher.optString("roomCnt"));
			holder.tvAdultNumber.setText(voucher.optString("adultCnt"));
			holder.tvChildNumber.setText(voucher.optString("childCnt"));

			holder.tvTelphone.setText(voucher.getString("phone"));
			holder.tvAddress.setText(voucher.getString("address"));

			// The coordinates are compared as strings, so only an exact "0" for both hides the
			// link; "0.0" would still show it.
			if ("0".equals(voucher.getString("latitude")) && "0".equals(voucher.getString("longitude"))) {
				holder.tvEnAddress.setText(voucher.getString("address_en"));
				holder.tvEnAddress.setOnClickListener(null);
			} else {
				holder.tvEnAddress.setText(voucher.getString("address_en") + "\n" + mActivity.getResources().getString(R.string.see_on_map));
				holder.tvEnAddress.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (GoogleMapUtil.isGoogleMapInstalled(mActivity)) {
							try {
								// The coordinates are parsed as doubles only when the link is
								// tapped.
								GoogleMapUtil.toGoogleMap(mActivity, voucher.getDouble("latitude"), voucher.getDouble("longitude"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							GoogleMapUtil.showDownloadDialog(mActivity);
						}
					}
				});
			}

			// The voucher's status string is used as a key into the "ticket" preferences; a status
			// with no stored entry shows as empty text.
			SharedPreferences sp = mActivity.getSharedPreferences("ticket", Context.MODE_PRIVATE);
			if (sp != null) {
				String state = sp.getString(voucher.getString("status"), "");
				holder.tvState.setText(state);
			}

			// The button keeps its listener either way; only the enabled flag decides whether a
			// tap reaches it.
			if (voucher.getBoolean("is_need_send")) {
				holder.btnResendSms.setEnabled(true);
			} else {
				holder.btnResendSms.setEnabled(false);
			}

			holder.btnResendSms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.prompt).setMessage(R.string.msg_can_send_once)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// The loading dialog opens before the request and is dismissed
									// in both the success and the network-error callbacks.
									final CustomeLoadingDialog dialog = new CustomeLoadingDialog(mActivity, mActivity.getResources().getString(R.string.is_sending_request));
									dialog.show();

									Map<String, String> params = new HashMap<String, String>();
									// If a key is missing, the exception is logged and the request
									// still goes out with only the parameters added before it.
									try {
										params.put("id", voucher.getString("id"));
										params.put("order_group_id", voucher.getString("ordergroupid"));
										params.put("title", voucher.getString("title"));
										params.put("serialno", voucher.getString("serialno"));
										params.put("secret", voucher.getString("secret"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									VolleyUtil.getInstance(mActivity).sendStringRequestByPost("https://m.travel.example/member/anewSendTicket", params,
											new VolleyUtil.StringRequestCallback() {
												@Override
												public void onDataGetCorrect(String response) {
													if (dialog.isShowing()) {
														dialog.dismiss();
													}
													LogUtil.i(this, "重发短信response " + response);
													// Success needs a parseable body whose status is
													// 200. Any other status shows the URL-decoded info
													// text, and a null or unparseable body shows
													// request_failed.
													if (response != null && JsonUtil.isLegalJson(response)) {
														try {
															JSONObject jsonResponse = new JSONObject(response);
															if (jsonResponse.getInt("status") == 200) {
																Toast.makeText(mActivity, R.string.resend_sms_success, Toast.LENGTH_SHORT).show();
															} else {
																String info = URLDecoder.decode(jsonResponse.getString("info"), "UTF8");
																Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
															}
														} catch (JSONException e) {
															e.printStackTrace();
														} catch (UnsupportedEncodingException e) {
															e.printStackTrace();
														}
													} else {
														Toast.makeText(mActivity, R.string.request_failed, Toast.LENGTH_SHORT).show();
													}
												}

												@Override
												public void onNetworkError(VolleyError volleyError) {
													// A network error only closes the loading dialog and
													// shows no message.
													if (dialog.isShowing()) {
														dialog.dismiss();
													}
												}
											});

								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.show();
				}
			});

			holder.btnQrcode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The QR payload is the serial and the secret joined by an underscore, for
						// example "123_abc".
						showPopupWindow(v, voucher.getString("serialno") + "_" + voucher.getString("secret"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			holder.btnProductDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String url = voucher.getString("url");
						Intent intent = new Intent(mActivity, WebViewActivity.class);
						intent.putExtra("url", url);
						mActivity.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {
		ViewGroup vgTitleContainer, vgVoucherContainer, vgRoomNumber, vgAdultNumber, vgChildNumber;
		TextView tvExTitle, tvTitle, tvMealName, tvAppointTime, tvVoucherNumber, tvVoucherPwd, tvRoomNumber, tvAdultNumber, tvChildNumber, tvState, tvTelphone, tvAddress, tvEnAddress;
		ImageView ivExTitle;
		Button btnQrcode, btnResendSms, btnProductDetail;

	}

	/**
	 * Encodes info as a QR bitmap with size argument 200 and shows it in a popup placed over the
	 * anchor view. If encoding throws, the popup still opens with an empty image.
	 */
	private void showPopupWindow(View view, String info) {

		View contentView = LayoutInflater.from(mActivity).inflate(R.layout.qr_code, null);
		ImageView ivQrcode = (ImageView) contentView.findViewById(R.id.iv_qrcode);
		try {
			Bitmap qrcodeBitmap = EncodingHandler.createQRCode(info, 200);
			ivQrcode.setImageBitmap(qrcodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}


		// The last argument makes the popup focusable, so it takes input focus away from the list
		// while it is open.
		PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		popupWindow.setTouchable(true);

		// Only logs each touch and returns false, so touches still reach the popup as usual.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				Log.i("popup", "onTouch : ");

				return false;
			}
		});

		// A popup with a background drawable can be dismissed by touching outside it.
		popupWindow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.color.white));

		// show the popup directly above the anchor view
		contentView.measure(0, 0);
		// measure(0, 0) asks for the natural size in both dimensions. The offset moves the popup
		// from below the anchor's bottom edge to just above its top; for a 48 px anchor and a 220
		// px popup, yoff is -268.
		popupWindow.showAsDropDown(view, 0, -view.getHeight() - contentView.getMeasuredHeight());

	}
}
