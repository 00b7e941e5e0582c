/*
 * Drives the comment features end to end under Robolectric. It publishes comments from the order
 * list through CommentAddActivity and AddCommentService, lists the user's comments and score
 * records page by page, and checks the messages for a failed upload or an ended session. Each test
 * first logs in through LoginActivity, and stored comments are read back through Comments. The
 * tests share server state, so the comment and score lists are checked only on their last, seeded
 * rows, whatever the publishing test added first.
 */
package com.renbetro.client.user.comment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.activity.LoginActivity;
import com.renbetro.client.user.activity.MyOrderListActivity;
import com.renbetro.client.user.activity.WebViewActivity;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.service.AddCommentService;
import com.renbetro.client.user.comment.ui.AddCommentCompleteActivity;
import com.renbetro.client.user.comment.ui.CommentAddActivity;
import com.renbetro.client.user.comment.ui.MyCommentActivity;
import com.renbetro.client.user.comment.ui.MyScoreActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Comments;

@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void logIn() {
		TestSupport.server();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText("zhangsan");
		((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(login::isFinishing);
	}

	/** Publishing marks the group's orders commented on the shared stand-in: it is done here only. */
	@Test
	public void theServiceAndTheCommentScreenPublishTheChildrenOfGroup20150502002() throws Exception {
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		// Group 20150502002 has two children, and its comment button opens one screen with a row
		// for each.
		groupRow(orders, "20150502002").findViewById(R.id.btn_add_comment).performClick();
		// TestSupport.follow hands back the activity that the click started.
		CommentAddActivity both = TestSupport.follow(orders);
		ListView list = both.findViewById(R.id.lv_add_comment);
		assertEquals(2, list.getAdapter().getCount());
		// Each row holds the title, the price as shown, and the image file name the loader must be
		// asked for.
		String[][] shown = {{"上海-东京 4天3晚 机票+银座酒店", "￥3599", "product_20038"}, {"东京富士山箱根一日游", "￥690", "product_20024"}};
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(shown[i][0], text(row, R.id.tv_title));
			assertEquals(shown[i][1], text(row, R.id.tv_price));
			ImageView pic = row.findViewById(R.id.iv_product_pic);
			// The message is the uri actually requested, so a failure shows what was loaded
			// instead.
			assertTrue(String.valueOf(ImageLoader.getInstance().getLoadingUriForView(pic)),
					String.valueOf(ImageLoader.getInstance().getLoadingUriForView(pic)).contains("/" + shown[i][2] + ".png"));
			((EditText) row.findViewById(R.id.et_comment)).setText("行程安排合理，酒店干净，导游讲解细致，推荐。");
		}

		// The service uploads each photo of its comment, keeps the urls on it and posts the comment.
		CommentModel second = new CommentModel();
		// Product 20024 on order 10903132 is the group's second child, the tour shown on row 1.
		second.setProductId("20024");
		second.setOrderId("10903132");
		second.setOrderType("6");
		second.setLevel(1);
		second.setIsAnonymous(1);
		second.setContent("富士山很美，箱根温泉很舒服，就是路上时间有点长。");
		second.setPhotos(new ArrayList<>(Arrays.asList(photo("fuji.jpg"), photo("onsen.jpg"))));
		Intent start = new Intent(both, AddCommentService.class).putExtra("comments", new ArrayList<>(Arrays.asList(second)));
		Robolectric.buildService(AddCommentService.class, start).create().startCommand(0, 1);
		// The wait polls the server until a comment is stored for order 10903132.
		TestSupport.waitFor(() -> Comments.commentOnOrder("10903132") != null);
		JSONObject stored = Comments.commentOnOrder("10903132");
		// The urls are read from second itself, so the service fills them in on the same model
		// that was put in the intent.
		assertEquals(new JSONArray(second.getPhotoUrls()).toString(), stored.getJSONArray("images").toString());
		assertEquals(2, second.getPhotoUrls().size());
		// The second url gives back exactly the bytes of onsen.jpg, so the upload kept the file
		// whole and in order.
		try (InputStream in = new URL(second.getPhotoUrls().get(1)).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(dir.getRoot(), "onsen.jpg").toPath()), in.readAllBytes());
		}
		// The stored level and anonymity match setLevel(1) and setIsAnonymous(1).
		assertEquals("1 1 " + second.getContent(), stored.getInt("level") + " " + stored.getInt("is_anonymous") + " " + stored.getString("content"));

		// The open screen still holds 10903132: the server refuses the whole publish and its info shows.
		both.findViewById(R.id.btn_pub_comment).performClick();
		TestSupport.waitFor(() -> "订单10903132不存在或不能评论".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal covers the whole publish, so the first child, 10903131, gets no comment
		// either.
		assertNull(Comments.commentOnOrder("10903131"));
		both.findViewById(R.id.ab_left).performClick();

		// Opened again, only the child still commentable has a row.
		orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		groupRow(orders, "20150502002").findViewById(R.id.btn_add_comment).performClick();
		CommentAddActivity screen = TestSupport.follow(orders);
		list = screen.findViewById(R.id.lv_add_comment);
		// Rows are laid out later, so the wait watches the child count, and the row is taken from
		// the list's views rather than from its adapter.
		TestSupport.waitFor(() -> screen.<ListView>findViewById(R.id.lv_add_comment).getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals(shown[0][0], text(row, R.id.tv_title));
		row.findViewById(R.id.tv_common).performClick();
		// The three level views are exclusive: selecting one clears the others, in the order
		// satisfied, common, not satisfied.
		assertArrayEquals(new boolean[] {false, true, false}, levels(row));
		row.findViewById(R.id.tv_not_satisfied).performClick();
		assertArrayEquals(new boolean[] {false, false, true}, levels(row));
		EditText text = row.findViewById(R.id.et_comment);
		// A 14-character text and a 501-character text are both rejected, while the 15-character
		// text below passes.
		for (String wrong : new String[] {"十四个字十四个字十四个字十四", "长".repeat(501)}) {
			text.setText(wrong);
			// The reset means that only a dialog opened by this click would be seen.
			ShadowDialog.reset();
			screen.findViewById(R.id.btn_pub_comment).performClick();
			assertEquals(screen.getString(R.string.comment_length_not_right), ShadowToast.getTextOfLatestToast());
			// Idling the main looper lets any posted upload start before the check that no dialog
			// opened.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull("no upload started", ShadowDialog.getLatestDialog());
		}
		text.setText("十五个字十五个字十五个字十五个");
		((CheckBox) screen.findViewById(R.id.cbx_anonymous)).setChecked(true);
		GridView grid = row.findViewById(R.id.gv_pic);
		// In a grid with no photos, cell 0 is the add cell, and it starts the photo picker for a
		// result.
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The picker's answer is one photo under the "selected" extra.
		Intent picked = new Intent().putExtra("selected", new ArrayList<>(Arrays.asList(photo("tokyo.jpg"))));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals("the photo and the add cell", 2, grid.getAdapter().getCount());

		screen.findViewById(R.id.btn_pub_comment).performClick();
		// A successful publish finishes the screen and opens the completion screen.
		TestSupport.waitFor(() -> screen.isFinishing());
		AddCommentCompleteActivity done = TestSupport.follow(screen);
		assertEquals("点评成功，恭喜您获得12积分！", text(done.getWindow().getDecorView(), R.id.content));
		stored = Comments.commentOnOrder("10903131");
		// Not satisfied, the last choice, is stored as level 2; the checked box is stored as
		// anonymous 1; and one image was uploaded.
		assertEquals("2 2 1", stored.getInt("level") + " " + stored.getInt("is_anonymous") + " " + stored.getJSONArray("images").length());

		// Back (icon and key) and complete all return to the order list, which reloads without the button.
		done.findViewById(R.id.ab_left).performClick();
		// Each way out starts MyOrderListActivity with isFromCommentComplete set and
		// FLAG_ACTIVITY_CLEAR_TOP, as backToOrders checks.
		assertTrue(backToOrders(shadowOf(done).getNextStartedActivity()));
		done.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(backToOrders(shadowOf(done).getNextStartedActivity()));
		done.findViewById(R.id.ab_comment_complete).performClick();
		MyOrderListActivity reloaded = TestSupport.follow(done);
		// With both children commented, the reloaded group row hides its comment button.
		TestSupport.waitFor(() -> groupRow(reloaded, "20150502002").findViewById(R.id.btn_add_comment).getVisibility() == View.GONE);
	}

	@Test
	@Config(qualifiers = "h1600dp")
	public void myCommentsShowThreeAPageReloadOnPullDownAndAppendOnPullUp() throws Exception {
		MyCommentActivity screen = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		PullToRefreshListView ptr = screen.findViewById(R.id.ptr_my_comment);
		ListView lv = ptr.getRefreshableView();
		// The first page shows three comments.
		TestSupport.waitFor(() -> rows(lv).size() == 3);
		// Dragging up from 400 to 50 pulls up, which appends the next page.
		drag(ptr, 400, 50);
		// 4 seeded comments, and the 2 the publishing test may have added first: all on two pages
		TestSupport.waitFor(() -> rows(lv).size() > 3);
		List<View> rows = rows(lv);
		// The last row is the oldest seeded comment, since later pages append after the first.
		View first = rows.get(rows.size() - 1);
		assertEquals("迪士尼非常好玩，接送准时，司机很热情，孩子玩得特别开心，推荐大家购买！", text(first, R.id.tv_comment));
		assertEquals("东京迪士尼乐园一日门票+接送 ￥480 满意 获得积分：14 审核通过", text(first, R.id.tv_title) + " " + text(first, R.id.tv_price)
				+ " " + text(first, R.id.tv_level) + " " + text(first, R.id.tv_score) + " " + text(first, R.id.tv_status));
		assertEquals("待审核", text(rows.get(rows.size() - 2), R.id.tv_status));
		assertEquals("审核未通过", text(rows.get(rows.size() - 3), R.id.tv_status));
		GridView photos = first.findViewById(R.id.gv_pic);
		assertEquals(2, photos.getAdapter().getCount());
		// The row fourth from the end carries three photos, while the last row carries two.
		assertEquals(3, rows.get(rows.size() - 4).<GridView>findViewById(R.id.gv_pic).getAdapter().getCount());
		// Clicking a comment opens the product detail for that comment's product, 20015, in
		// WebViewActivity.
		first.performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://m.travel-shop.example/detail/productdetail?id=20015", detail.getStringExtra("url"));

		// Dragging down reloads from the first page, which brings the list back to three rows.
		drag(ptr, 50, 400);
		TestSupport.waitFor(() -> rows(lv).size() == 3);
	}

	@Test
	public void myScoreShowsOneRowPerRecord() {
		MyScoreActivity screen = Robolectric.buildActivity(MyScoreActivity.class).setup().get();
		ListView lv = ((PullToRefreshListView) screen.findViewById(R.id.ptr_my_score)).getRefreshableView();
		TestSupport.waitFor(() -> rows(lv).size() >= 5);
		List<String> shown = new ArrayList<>();
		for (View row : rows(lv)) {
			// Each row reads as its points, then a slash, then its frozen points.
			shown.add(text(row, R.id.tv_renbetro_score) + "/" + text(row, R.id.tv_frozen_score));
		}
		// newest first; the publishing test may have added its frozen points before the seeded 9005-9001
		assertEquals(Arrays.asList("-50/0", "16/0", "14/0", "0/10", "200/0"), shown.subList(shown.size() - 5, shown.size()));
	}

	@Test
	public void aFailedUploadAndAnEndedSessionShowWhy() throws Exception {
		CommentModel done = new CommentModel();
		done.setProductId("20015");
		done.setOrderId("10500001");
		done.setOrderType("4");
		// The photo path names a file that was never created, so its upload cannot succeed.
		done.setPhotos(new ArrayList<>(Arrays.asList(new PhotoModel(new File(dir.getRoot(), "deleted.jpg").getPath()))));
		Intent open = new Intent().putExtra("comments", new ArrayList<>(Arrays.asList(done)));
		CommentAddActivity screen = Robolectric.buildActivity(CommentAddActivity.class, open).setup().get();
		ListView list = screen.findViewById(R.id.lv_add_comment);
		((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.et_comment)).setText("照片已经从手机里删掉了，上传不了。");
		screen.findViewById(R.id.btn_pub_comment).performClick();
		TestSupport.waitFor(() -> screen.getString(R.string.add_comment_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the screen stays open, so the comment can be sent again.
		assertFalse(screen.isFinishing());

		// Clearing "userinfo" ends the session, and each list screen must then ask for a login.
		screen.getSharedPreferences("userinfo", 0).edit().clear().commit();
		for (Class<? extends Activity> type : Arrays.asList(MyCommentActivity.class, MyScoreActivity.class)) {
			// The reset ensures that the prompt being waited for comes from the screen just built.
			ShadowToast.reset();
			Robolectric.buildActivity(type).setup();
			TestSupport.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/** The data rows of a list as its adapter draws them (headers and footers left out). */
	private static List<View> rows(ListView lv) {
		List<View> rows = new ArrayList<>();
		// The count is read on every pass, and the null check covers a list whose adapter is not
		// set yet.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof JSONObject) {
				rows.add(lv.getAdapter().getView(i, null, lv));
			}
		}
		return rows;
	}

	/** A finger drag over the view from one height to another. */
	private static void drag(View v, float from, float to) {
		// Idling first lets the view finish pending layout before the touch begins.
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves split the distance evenly, 10 ms apart; from 400 to 50, the third move is
			// at 400 + (50 - 400) * 3 / 10 = 295.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
		// One second of idling lets the work posted by the gesture run before the caller polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static boolean backToOrders(Intent intent) {
		// All three conditions must hold, so a plain start of the order list would not count.
		return intent.getComponent().getClassName().equals(MyOrderListActivity.class.getName())
				&& intent.getBooleanExtra("isFromCommentComplete", false) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
	}

	private static boolean[] levels(View row) {
		// The order is satisfied, common, not satisfied, matching the arrays the publishing test
		// expects.
		return new boolean[] {row.findViewById(R.id.tv_saitisfied).isSelected(), row.findViewById(R.id.tv_common).isSelected(),
				row.findViewById(R.id.tv_not_satisfied).isSelected()};
	}

	private PhotoModel photo(String name) throws Exception {
		File file = dir.newFile(name);
		// The content includes the name, so each file's bytes differ and an upload can be matched
		// to its file.
		Files.write(file.toPath(), ("photo " + name).getBytes("UTF-8"));
		return new PhotoModel(file.getAbsolutePath());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The group's row as the order list draws it, once the list holds the group. */
	private static View groupRow(MyOrderListActivity orders, String groupId) {
		ListView lv = ((PullToRefreshListView) orders.findViewById(R.id.ptr_my_order)).getRefreshableView();
		// The list loads its groups later, so this waits until the group is among the adapter's
		// items.
		TestSupport.waitFor(() -> position(lv, groupId) >= 0);
		return lv.getAdapter().getView(position(lv, groupId), null, lv);
	}

	private static int position(ListView lv, String groupId) {
		// Returns the first item whose ordergroupid matches, or -1 while none does.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof JSONObject && groupId.equals(((JSONObject) item).optString("ordergroupid"))) {
				return i;
			}
		}
		return -1;
	}
}
