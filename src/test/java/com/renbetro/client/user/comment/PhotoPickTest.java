/*
 * Tests picking photos for comment rows against a device media store. MediaProvider keeps that
 * store in an in-memory SQLite table, and eight images are inserted into it before each test.
 * CommentAddActivity, PhotoSelectorActivity, PhotoPreviewActivity and AlbumPreviewActivity are
 * chained by hand: each intent started for a result builds the next activity, and receiveResult
 * hands its result back. newest lists the paths in the order the selector shows them, so the
 * expected picks are built from it. The tests cover the limit of six photos per row, the album
 * filter, and how unchecking in a preview shrinks the pick.
 */
package com.renbetro.client.user.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.comment.model.CommentModel;
import com.renbetro.client.user.comment.model.PhotoModel;
import com.renbetro.client.user.comment.ui.AlbumPreviewActivity;
import com.renbetro.client.user.comment.ui.CommentAddActivity;
import com.renbetro.client.user.comment.ui.PhotoPreviewActivity;
import com.renbetro.client.user.comment.ui.PhotoSelectorActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The device's photos, newest first: IMG_7..IMG_5 in album Screenshots, IMG_4..IMG_0 in Camera. */
	private final List<String> newest = new ArrayList<>();

	/** The media store of the device: keeps the image rows inserted into it and answers queries over them. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * This is the one database behind every query and insert of this provider.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so every test run starts with an empty
			// table.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The uri is not used: every query goes to the images table, with the caller's
			// columns, filter and order and no grouping.
			return db.query("images", columns, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The returned uri is the given uri with the new row id appended.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// The tests only insert and query, so delete and update change nothing.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Before
	public void photosOnTheDevice() throws Exception {
		// Registered under MediaStore.AUTHORITY, the provider receives the app's queries on the
		// media store uris.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		for (int i = 0; i < 8; i++) {
			File file = dir.newFile("IMG_" + i + ".jpg");
			// The last byte is i, so each file's content differs.
			Files.write(file.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) i});
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, i < 5 ? "Camera" : "Screenshots");
			// The date grows with i, so IMG_7, at 1430000007, is the newest.
			row.put(MediaStore.Images.Media.DATE_ADDED, 1430000000 + i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			// Inserting at the front leaves newest as IMG_7 down to IMG_0.
			newest.add(0, file.getAbsolutePath());
		}
	}

	@Test
	public void theAddCellPicksAtMostSixForItsRowAndAPickedPhotoOpensThePreview() {
		// This builds two rows with no photos.
		CommentAddActivity screen = commentScreen(new ArrayList<>(), new ArrayList<>());
		ListView list = screen.findViewById(R.id.lv_add_comment);
		GridView cells = list.getAdapter().getView(1, null, list).findViewById(R.id.gv_pic);
		// Only the add cell is shown.
		assertEquals(1, cells.getAdapter().getCount());
		cells.getAdapter().getView(0, null, cells).performClick();
		ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
		PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, ask.intent).setup().get();
		GridView photos = selector.findViewById(R.id.gv_photos);
		TestSupport.waitFor(() -> photos.getAdapter().getCount() == 8);
		// Seven clicks are made, and the seventh, on IMG_1, would go past six.
		for (int i = 0; i < 7; i++) {
			photos.getAdapter().getView(i, null, photos).findViewById(R.id.cbx_photo).performClick();
		}
		assertEquals(screen.getString(R.string.photo_num_not_right), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) photos.getAdapter().getView(6, null, photos).findViewById(R.id.cbx_photo)).isChecked());
		assertEquals("完成(6/6)", text(selector, R.id.btn_complete));
		selector.findViewById(R.id.btn_complete).performClick();
		// The selector's result goes back to the comment screen the way the system would deliver
		// it.
		shadowOf(screen).receiveResult(ask.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

		// Only row 1, whose add cell was used, gets photos; row 0 keeps null.
		assertEquals(newest.subList(0, 6), paths(comment(screen, 1).getPhotos()));
		assertNull(comment(screen, 0).getPhotos());
		cells = list.getAdapter().getView(1, null, list).findViewById(R.id.gv_pic);
		// Once a row holds six photos, the add cell is gone.
		assertEquals("six photos and no add cell", 6, cells.getAdapter().getCount());

		cells.getAdapter().getView(2, null, cells).performClick();
		ask = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PhotoPreviewActivity.class.getName(), ask.intent.getComponent().getClassName());
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, ask.intent).setup().get();
		// The preview opens at 1/6 even though cell 2 was clicked.
		assertEquals("1/6 完成(6/6)", text(preview, R.id.tv_percent) + " " + text(preview, R.id.btn_complete));
		preview.<ViewPager>findViewById(R.id.vp_photo_preview).setCurrentItem(2);
		// Unchecking the third photo drops the count from 6 to 5.
		preview.findViewById(R.id.cbx_selected).performClick();
		assertEquals("3/6 完成(5/6)", text(preview, R.id.tv_percent) + " " + text(preview, R.id.btn_complete));
		preview.findViewById(R.id.btn_complete).performClick();
		shadowOf(screen).receiveResult(ask.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		List<String> kept = new ArrayList<>(newest.subList(0, 6));
		// Index 2 is the photo unchecked on page three.
		kept.remove(2);
		assertEquals(kept, paths(comment(screen, 1).getPhotos()));
	}

	@Test
	public void anAlbumPreviewPagesTheAlbumChecksUnderTheSameLimitAndCompletesThePick() {
		ArrayList<PhotoModel> four = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			four.add(new PhotoModel(newest.get(i)));
		}
		// This builds one row that already holds the four newest photos.
		CommentAddActivity screen = commentScreen(four);
		ListView list = screen.findViewById(R.id.lv_add_comment);
		GridView cells = list.getAdapter().getView(0, null, list).findViewById(R.id.gv_pic);
		// With four photos in the row, the add cell is at index 4.
		cells.getAdapter().getView(4, null, cells).performClick();
		ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
		PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, ask.intent).setup().get();
		// The selector counts the row's four photos from the start.
		assertEquals("完成(4/6)", text(selector, R.id.btn_complete));
		// The album view is clicked until a dialog shows, so the test does not depend on when the
		// albums finish loading.
		TestSupport.waitFor(() -> {
			selector.findViewById(R.id.tv_album).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		assertEquals("Camera", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		GridView photos = selector.findViewById(R.id.gv_photos);
		// Camera holds IMG_4 down to IMG_0, newest first.
		TestSupport.waitFor(() -> photos.getAdapter().getCount() == 5);
		// IMG_4 is newest.get(3), one of the row's four photos.
		assertTrue("IMG_4 is picked already", ((CheckBox) photos.getAdapter().getView(0, null, photos).findViewById(R.id.cbx_photo)).isChecked());

		// Position 4 is IMG_0, and the preview opens on it, as "5/5" shows.
		photos.getAdapter().getView(4, null, photos).findViewById(R.id.iv_photo).performClick();
		ShadowActivity.IntentForResult open = shadowOf(selector).getNextStartedActivityForResult();
		AlbumPreviewActivity album = Robolectric.buildActivity(AlbumPreviewActivity.class, open.intent).setup().get();
		TestSupport.waitFor(() -> "5/5".equals(text(album, R.id.tv_percent)));
		ViewPager pager = album.findViewById(R.id.vp_photo_preview);
		CheckBox box = album.findViewById(R.id.cbx_selected);
		assertFalse(box.isChecked());
		// Checking IMG_0 and then IMG_1 brings the pick from 4 to 6.
		box.performClick();
		pager.setCurrentItem(3);
		box.performClick();
		assertEquals("4/5 完成(6/6)", text(album, R.id.tv_percent) + " " + text(album, R.id.btn_complete));
		pager.setCurrentItem(2);
		// IMG_2 would be a seventh photo, so it stays unchecked and a message shows.
		box.performClick();
		assertEquals(screen.getString(R.string.photo_num_not_right), ShadowToast.getTextOfLatestToast());
		assertFalse(box.isChecked());
		pager.setCurrentItem(0);
		// Page 0 is IMG_4, which was picked before the selector opened.
		assertTrue(box.isChecked());
		album.findViewById(R.id.btn_complete).performClick();
		shadowOf(selector).receiveResult(open.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

		// Completing in the album preview also completes the selector.
		assertTrue("the pick is complete", selector.isFinishing());
		shadowOf(screen).receiveResult(ask.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		List<String> six = new ArrayList<>(newest.subList(0, 4));
		six.add(newest.get(7));
		six.add(newest.get(6));
		// The expected pick is the four earlier photos, then IMG_0 and IMG_1 in the order they
		// were checked.
		assertEquals(six, paths(comment(screen, 0).getPhotos()));
	}

	@SafeVarargs
	private static CommentAddActivity commentScreen(ArrayList<PhotoModel>... photosOfRows) {
		ArrayList<CommentModel> comments = new ArrayList<>();
		for (ArrayList<PhotoModel> photos : photosOfRows) {
			CommentModel comment = new CommentModel();
			comment.setTitle("东京富士山箱根一日游");
			comment.setPrice("690");
			comment.setPhotos(photos.isEmpty() ? null : photos);
			comments.add(comment);
		}
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CommentAddActivity.class).putExtra("comments", comments);
		return Robolectric.buildActivity(CommentAddActivity.class, open).setup().get();
	}

	private static CommentModel comment(CommentAddActivity screen, int row) {
		// The adapter's items are the row models themselves, so picks are read straight from them.
		return (CommentModel) screen.<ListView>findViewById(R.id.lv_add_comment).getAdapter().getItem(row);
	}

	private static List<String> paths(List<PhotoModel> photos) {
		List<String> paths = new ArrayList<>();
		for (PhotoModel photo : photos) {
			paths.add(photo.getOriginalPath());
		}
		return paths;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
