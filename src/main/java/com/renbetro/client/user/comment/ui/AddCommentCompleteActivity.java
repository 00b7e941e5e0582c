/*
 * Shows the screen after a comment was added and puts the earned score from the "score" extra into
 * its text. It sends the user back to MyOrderListActivity when the back key or either action bar
 * button is pressed.
 */
package com.renbetro.client.user.comment.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.BaseActivity;
import com.renbetro.client.user.activity.MyOrderListActivity;

/**
 * 添加评论完成界面
 * 
 *
 */
public class AddCommentCompleteActivity extends BaseActivity{
	private TextView mAbComplete;
	@Override
	protected void initView() {
		setContentView(R.layout.activity_add_comment_complete);
		if(getIntent() != null && getIntent().getStringExtra("score") != null){
			TextView tvContent = (TextView) findViewById(R.id.content);
			String newContent = "" + tvContent.getText();
			// Every "0" character in the layout text is replaced, so with a score of "20" a text
			// "+0" reads "+20".
			newContent = newContent.replace("0", getIntent().getStringExtra("score"));
			tvContent.setText(newContent);
		}
		
	}

	@Override
	protected void initActionBar() {
		mActionBar = getActionBar();
		if(mActionBar != null){
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(R.layout.comment_complete_action_bar);
		}
		
		mAbLeft = (ImageView) findViewById(R.id.ab_left);
		mAbComplete = (TextView) findViewById(R.id.ab_comment_complete);
		mAbTitle = (TextView) findViewById(R.id.ab_title);
		
		if(mAbLeft != null && mAbComplete != null){
			mAbLeft.setOnClickListener(this);
			mAbComplete.setOnClickListener(this);
		}
		
		mAbLeft.setImageResource(R.drawable.ab_back);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The extra tells the order list that it was reached from this screen.
			Intent toOrderList = new Intent(mActivity, MyOrderListActivity.class);
			toOrderList.putExtra("isFromCommentComplete", true);
			// 作用是，如果栈中有实例，则将实例放到栈顶
			toOrderList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(toOrderList);
			finish();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the back key, so only the navigation above runs.
		return true;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ab_left:
			// Both buttons share the same path as the back key.
			case R.id.ab_comment_complete:
				Intent toOrderList = new Intent(mActivity, MyOrderListActivity.class);
				toOrderList.putExtra("isFromCommentComplete", true);
				// 作用是，如果栈中有实例，则将实例放到栈顶
				toOrderList.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(toOrderList);
				finish();
				break;
		}
	}
	

}
