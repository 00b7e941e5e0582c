/*
 * Builds a single-tab two-level menu. initView posts a request with this activity as the callback,
 * and onDataGetCorrect builds a TwoLevelMenu from the "descity" array inside the response's "data"
 * object, then installs it as the only tab under the title "区域". Choosing an entry closes the tab
 * and shows the chosen left and right positions in a toast.
 */
package com.renbetro.client.user.activity;

import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.renbetro.client.user.R;
import com.renbetro.client.user.twolevelmenu.view.ExpandTabView;
import com.renbetro.client.user.twolevelmenu.view.TwoLevelMenu;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;
import com.renbetro.client.user.util.VolleyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoLevelMenuActivity extends BaseActivity implements VolleyUtil.StringRequestCallback2 {

    private ExpandTabView expandTabView;
    private TwoLevelMenu twoLevelMenu;
    private ArrayList<View> mViewArray = new ArrayList<View>();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_two_level_menu);
        expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);

        Map<String, String> param = new HashMap<String, String>();
        VolleyUtil.getInstance(mActivity).sendStringRequestByPost("http://m.travel-shop.example/product/appflighthotelfiltertype", param, this, 0);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDataGetCorrect(String response, int id) {
        LogUtil.i(this, "二级菜单response " + response);
        // The response's status is not read. A missing "data" or "descity" key raises
        // JSONException, and no tab is installed.
        if (response != null && JsonUtil.isLegalJson(response)) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject data = jsonResponse.getJSONObject("data");
                JSONArray resultArr = data.getJSONArray("descity");

                twoLevelMenu = new TwoLevelMenu(this, resultArr);
                mViewArray.add(twoLevelMenu);
                ArrayList<String> mTextArray = new ArrayList<String>();
                mTextArray.add("区域");
                expandTabView.setValue(mTextArray, mViewArray);
                twoLevelMenu.setmOnSelectedListener(new TwoLevelMenu.OnSelectedListener() {
                    @Override
                    public void getValue(String showText, int leftPosition, int rightPosition) {
                        // Closes the open tab before reporting the choice.
                        expandTabView.onPressBack();
                        Toast.makeText(mActivity, "　" + leftPosition + " " + rightPosition, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Network errors are ignored, so the tab bar stays empty.
     */
    @Override
    public void onNetworkError(VolleyError volleyError, int id) {

    }
}
