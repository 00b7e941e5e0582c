/*
 * Checks, under Robolectric, what the application does at start. It stores a revision in the
 * "revision" preferences and in RenbetroApplication.mConstant, and it fills named constant maps
 * that SPUtil.getConstants reads back. It empties the cache directory only when the stored
 * revision differs from the new one. Both tests poll with TestSupport.waitFor because the start
 * work finishes after the test begins.
 */
package com.renbetro.client.user.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renbetro.client.user.TestSupport;
import com.renbetro.client.user.util.SPUtil;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenbetroApplicationTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		TestSupport.server();
	}

	private String constants(String name) {
		return SPUtil.getConstants(app, name).toString();
	}

	@Test
	public void startFillsTheConstantsAndCleansTheCacheOfAnotherRevision() throws Exception {
		// The flag is reset so that the wait below passes only once the start work sets it again.
		RenbetroApplication.isConstantReaday = false;
		// With no revision stored beforehand, the start treats this file as the cache of another
		// revision, so it must be gone afterwards.
		File stale = new File(app.getCacheDir(), "stale");
		assertTrue(stale.createNewFile());
		TestSupport.waitFor(() -> RenbetroApplication.isConstantReaday);

		assertEquals(20150601L, app.getSharedPreferences("revision", 0).getLong("revision", 0));
		assertEquals(20150601L, RenbetroApplication.mConstant.getLong("revision"));
		assertFalse(stale.exists());
		assertEquals("{1=全部订单, 2=待付款, 3=待出行, 4=已完成, 5=已取消}", constants("order"));
		assertEquals("{0=未使用, 1=已使用, 2=已过期}", constants("ticket"));
		String days = "{1=今天可订, 2=明天可订, 3=7天内可订, 4=30天内可订}";
		assertEquals(days, constants("day_available"));
		// The two day keys get the same map, as the product type and order product type keys do
		// below.
		assertEquals(days, constants("day_available_type"));
		assertEquals("{0=默认排序, 1=价格从低到高, 2=价格从高到低, 3=销量从高到低}", constants("sort_type"));
		assertEquals("{0=距离从近到远, 1=价格从低到高, 2=价格从高到低}", constants("nearby_sort_type"));
		String all = "{1=酒店, 3=机票+酒店, 4=当地玩乐, 5=景点门票, 6=一日游, 14=跟团游}";
		assertEquals(all, constants("productType"));
		assertEquals(all, constants("order_product_type"));
		// The voucher map is the full product map without 14, and the nearby map also leaves out
		// 3.
		assertEquals("{1=酒店, 3=机票+酒店, 4=当地玩乐, 5=景点门票, 6=一日游}", constants("voucher_product_type"));
		assertEquals("{1=酒店, 4=当地玩乐, 5=景点门票, 6=一日游}", constants("nearby_product_type"));
	}

	@Test
	public void theSameRevisionKeepsTheCacheAndNewConstantsReplaceOldOnes() throws Exception {
		// With the stored revision equal to the one the start writes, the cache is kept.
		app.getSharedPreferences("revision", 0).edit().putLong("revision", 20150601L).commit();
		// Key 9 is in none of the new maps, so its absence afterwards shows that each map is
		// replaced, not merged.
		app.getSharedPreferences("order", 0).edit().putString("9", "旧状态").commit();
		app.getSharedPreferences("sort_type", 0).edit().putString("9", "旧排序").commit();
		File kept = new File(app.getCacheDir(), "kept");
		assertTrue(kept.createNewFile());
		// This waits on one map the start writes, then checks the others.
		TestSupport.waitFor(() -> SPUtil.getConstants(app, "day_available_type").size() > 0);

		assertTrue(kept.exists());
		assertFalse(app.getSharedPreferences("order", 0).contains("9"));
		assertFalse(app.getSharedPreferences("sort_type", 0).contains("9"));
	}
}
