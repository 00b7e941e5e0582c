/*
 * Full-width dialog anchored to the top of the screen, with two lists that are both filled from
 * the lv_title_my_account string array through one shared ArrayAdapter.
 */
package com.renbetro.client.user.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbetro.client.user.R;

public class TwoLevelListDialog extends Dialog {
	
	private ListView mLvLeft,mLvRight;

	public TwoLevelListDialog(Activity activity, int y) {
		super(activity, R.style.TwoLevelListDialog);
		this.setContentView(R.layout.dialog_two_level_list);
		
		Window window = this.getWindow();
		WindowManager.LayoutParams lm = window.getAttributes();
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = (int)(activity.getWindowManager().getDefaultDisplay()
                .getHeight()*0.6);
		// Only the width is set on the window; the height comes from the layout.
		lm.width = w;
		lm.alpha = 1f;
		window.setAttributes(lm);
		// Anchors the window to the top edge of the screen.
		window.setGravity(Gravity.TOP);
		
		
		mLvLeft = (ListView) this.findViewById(R.id.lv_left);
		mLvRight = (ListView) this.findViewById(R.id.lv_right);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, activity
				.getResources().getStringArray(R.array.lv_title_my_account));
		mLvLeft.setAdapter(adapter);
		// Both lists share one adapter, so they always show the same items.
		mLvRight.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
	}

}
