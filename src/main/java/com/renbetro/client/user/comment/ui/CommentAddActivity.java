/*
 * Lets the user write one comment for each item in the intent's "comments" list and attach photos
 * to each. A tap on a photo grid's add cell or photo cell opens PhotoSelectorActivity or
 * PhotoPreviewActivity and remembers that grid's adapter, so the returned selection is written
 * back into the right comment. Publishing checks every comment's length, sets the anonymity flag
 * and hands the list to ImageUploadUtil. The result from onUploadDone passes through handler,
 * which opens AddCommentCompleteActivity on status 200 or otherwise shows the server's message.
 */
package com.renbetro.client.user.comment.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.BaseActivity;
import com.renbetro.client.user.comment.adapter.AddCommentAdapter;
import com.renbetro.client.user.comment.adapter.SelectedGvAdapter;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.util.ImageUploadUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加评论界面
 *
 */
public class CommentAddActivity extends BaseActivity implements SelectedGvAdapter.PhotoAddClickListener,
		ImageUploadUtil.OnUploadProcessListener{
	
	private static final int REQUEST_PREVIEW = 1;
	/**
	 * Both the picker and the preview are started with this code, so onActivityResult treats their
	 * results the same.
	 */
	private static final int REQUEST_ADD = 0;
	/** 拍照请求 */
	private static final int REQUEST_CAPTURE_PICTURE = 1;
	/** 选取图片请求 */
	private static final int REQUEST_SELECT_PICTURE = 2;
	/** 预览图片请求 */
	private static final int REQUEST_PREVIEW_PICTURE = 3;
    public static final int TO_SELECT_PHOTO = 3;
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;  //上传文件响应
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;
	
	private ListView mLvAddComment;
	private AddCommentAdapter mAddCommentAdapter;
	/**
	 * Replaced in initView by the intent's list, which the adapter and the upload then share.
	 */
	private ArrayList<CommentModel> mComments=new ArrayList<CommentModel>();
	private SelectedGvAdapter mSelecteGvAdapter;
	private CheckBox mCbxAnonymous;
	private Button mBtnPubComment;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_comment_add);
		mAbLeft.setImageResource(R.drawable.ab_back);
		mAbTitle.setText(R.string.comment_product);
		
		mLvAddComment = (ListView) findViewById(R.id.lv_add_comment);
		// The cast needs the extra to be an ArrayList of CommentModel.
		mComments = (ArrayList<CommentModel>) getIntent().getSerializableExtra("comments");
		mAddCommentAdapter = new AddCommentAdapter(mActivity, mComments,this);
		mLvAddComment.setAdapter(mAddCommentAdapter);
		
		mCbxAnonymous = (CheckBox) findViewById(R.id.cbx_anonymous);
		mBtnPubComment = (Button) findViewById(R.id.btn_pub_comment);
		mBtnPubComment.setOnClickListener(this);
			
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pub_comment:
			for (CommentModel commentModel : mComments) {
				// Any comment shorter than 15 or longer than 500 stops publishing with a toast,
				// and comments before it may already have their anonymity flag set.
				if(commentModel.getCommentLength() < 15 || commentModel.getCommentLength() > 500){
					ToastUtil.showShortToast(mActivity, R.string.comment_length_not_right);
					return;
				}
				
				// A ticked box sends 2, and an unticked box sends 1.
				commentModel.setIsAnonymous(mCbxAnonymous.isChecked() ? 2:1);
			}
			
			handler.sendEmptyMessage(TO_UPLOAD_FILE);
			
			break;
		case R.id.ab_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	
	private void toUploadFile()
	{
		// The dialog stays open until onUploadDone dismisses it.
		mBDialog.show();
		ImageUploadUtil uploadUtil = ImageUploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);//设置监听器监听上传状态
		Map<String, String> params = new HashMap<String, String>();
		uploadUtil.uploadFile(mComments,"", "pic", params,mActivity);
	}
	
	
    /**
     * Created on the thread that builds the activity, so onUploadDone can hand its result here
     * from whatever thread ImageUploadUtil reports on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case TO_UPLOAD_FILE:
                toUploadFile();
                break;
            case UPLOAD_IN_PROCESS:
                break; 
            case UPLOAD_FILE_DONE:
            	String result = (String)msg.obj;
            	// A null or non-JSON reply is treated as a failure and shown as a toast.
            	if(result == null || !JsonUtil.isLegalJson(result)){
 					ToastUtil.showShortToast(mActivity, R.string.add_comment_failed);
 					return;
 				}
            	
            	try {
 					JSONObject jsonResponse = new JSONObject(result);
 					// On status 200 the "integral" value is passed on as "score" for the complete
 					// screen, and otherwise "info" is URL-decoded and shown.
 					if(jsonResponse.getInt("status") == 200){
 						Intent toComplete = new Intent(mActivity, AddCommentCompleteActivity.class);
 						toComplete.putExtra("score", jsonResponse.getString("integral"));
 						startActivity(toComplete);
 						finish();
 					} else{
 						String info = URLDecoder.decode(jsonResponse.getString("info"),"UTF8");
 						ToastUtil.showShortToast(mActivity, info);
 					}
 				} catch (JSONException e1) {
 					e1.printStackTrace();
 				} catch (UnsupportedEncodingException e) {
 					e.printStackTrace();
				}
            default:
                break;
            }
            super.handleMessage(msg);
        }

    };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result that carries a "selected" list changes anything.
		if(requestCode == REQUEST_ADD && resultCode == RESULT_OK){
			if(data != null && data.getExtras() != null){
				ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) data.getExtras().getSerializable("selected");
				if(photos != null){
					StringBuffer sb = new StringBuffer();
					for (PhotoModel photoModel : photos) {
						sb.append(photoModel.getOriginalPath() + "\r\n");
					}
					// mSelecteGvAdapter was set by the onPhotoAddClick that started this request,
					// so the list goes to the grid that asked for it, and updateData also stores
					// it on that comment.
					mSelecteGvAdapter.updateData(photos);
					// The outer list is refreshed so the comment rows redraw.
					mAddCommentAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onPhotoAddClick(SelectedGvAdapter adapter,boolean isAdd) {
		mSelecteGvAdapter = adapter;
		if(isAdd){
			Intent toAdd = new Intent(mActivity, PhotoSelectorActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("selectedNum", 0);
			bundle.putSerializable("photos", adapter.getmPhotos());
			toAdd.putExtras(bundle);
			startActivityForResult(toAdd,REQUEST_ADD);
		} else{
			Intent toPreview = new Intent(mActivity, PhotoPreviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("selectedNum", 0);
			bundle.putSerializable("photos", adapter.getmPhotos());
			toPreview.putExtras(bundle);
			startActivityForResult(toPreview,REQUEST_ADD);
		}
	}

	@Override
	public void initUpload(int fileSize) {
	}

	@Override
	public void onUploadProcess(int uploadSize) {
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// The response code in arg1 is not read by handler, and only msg.obj decides the outcome.
		mBDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}
}
