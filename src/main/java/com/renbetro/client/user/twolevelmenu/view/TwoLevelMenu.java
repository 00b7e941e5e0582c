/*
 * Builds a two-column picker from a JSON array of countries, each holding a list of cities. Gson
 * turns the array into LeftData objects, which are flattened into Country id/name pairs: one list
 * for the left column and, per left index, a city list kept in mChildren. Clicking a left row
 * swaps the right column's contents in place; clicking a right row reports the city name and both
 * positions to the OnSelectedListener.
 */
package com.renbetro.client.user.twolevelmenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renbetro.client.user.R;
import com.renbetro.client.user.twolevelmenu.adapter.TwoLevelMenuAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 二级菜单
 */
public class TwoLevelMenu extends LinearLayout implements ViewBaseAction {

    private Context mContext;
    private JSONArray mJsonData;

    private OnSelectedListener mOnSelectedListener;

    private TwoLevelMenuAdapter mLeftAdapter;
    private TwoLevelMenuAdapter mRightAdapter;


    private List<LeftData> mLeftRawDataList;
    private List<Country> mLeftDataList = new ArrayList<Country>();
    /**
     * Backing list handed to mRightAdapter; it is refilled in place, never replaced, so the
     * adapter sees each change after notifyDataSetChanged.
     */
    private List<Country> mRightDataList = new ArrayList<Country>();
    /**
     * City lists keyed by the country's index in the left column, so left position i shows
     * mChildren.get(i).
     */
    private SparseArray<List<Country>> mChildren = new SparseArray<List<Country>>();

    private ListView mLvLeft;
    private ListView mLvRight;

    /**
     * The left column starts on the first country and the right on -1, meaning no city chosen yet.
     */
    private int mLeftSelectedPosition = 0;
    private int mRightSelectedPosition = -1;
    /**
     * Name of the last clicked city; null until a right-side click.
     */
    private String mShowString;

    public TwoLevelMenu(Context context, AttributeSet attrs, int defStyle, JSONArray jsonData) {
        super(context, attrs, defStyle);
        init(context, jsonData);
    }

    public TwoLevelMenu(Context context, AttributeSet attrs, JSONArray jsonData) {
        super(context, attrs);
        init(context, jsonData);
    }

    public TwoLevelMenu(Context context, JSONArray jsonData) {
        super(context);
        init(context, jsonData);
    }

    private void init(Context context, JSONArray jsonData) {
        mJsonData = jsonData;
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_region, this, true);

        mLvLeft = (ListView) findViewById(R.id.listView);
        mLvRight = (ListView) findViewById(R.id.listView2);


        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<LeftData>>() {
        }.getType();

        // The array is passed to Gson as its text; field names in LeftData and CityInfo must match
        // the JSON keys for values to be filled in.
        mLeftRawDataList = gson.fromJson("" + jsonData, listType);

        for (int i = 0; i < mLeftRawDataList.size(); i++) {
            LeftData leftData = mLeftRawDataList.get(i);
            mLeftDataList.add(new Country(leftData.getCountry_id(), leftData.getCountry_name()));
            List<Country> cityInfo = new ArrayList<Country>();
            // Every country entry needs a city_info array, even an empty one, since its size is
            // read here.
            for (int j = 0; j < leftData.getCity_info().size(); j++) {
                LeftData.CityInfo rightData = leftData.getCity_info().get(j);
                cityInfo.add(new Country(rightData.getCity_id(), rightData.getCity_name()));
            }
            mChildren.put(i, cityInfo);
        }

        mLeftAdapter = new TwoLevelMenuAdapter(mContext, mLeftDataList, 0, 0);
        mLeftAdapter.setSelectedPositionNoNotify(mLeftSelectedPosition);
        mLvLeft.setAdapter(mLeftAdapter);

        // This listener uses mRightAdapter, which is assigned further down; that works only
        // because clicks arrive after init returns.
        mLeftAdapter.setOnItemClickListener(new TwoLevelMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions past the parsed data are ignored; otherwise the right selection is
                // reset to -1 and the right list is replaced by that country's cities.
                if (position < mChildren.size()) {
                    mLeftSelectedPosition = position;
                    mRightSelectedPosition = -1;
                    mRightAdapter.setSelectedPositionNoNotify(-1);
                    mRightDataList.clear();
                    mRightDataList.addAll(mChildren.get(position));
                    mRightAdapter.notifyDataSetChanged();
                }
            }
        });

        // Pre-fills the right column with the first country's cities; with an empty array both
        // columns stay empty.
        if (mLeftSelectedPosition < mChildren.size()) {
            mRightDataList.addAll(mChildren.get(mLeftSelectedPosition));
        }

        mRightAdapter = new TwoLevelMenuAdapter(mContext, mRightDataList, 0, 0);
        mRightAdapter.setSelectedPositionNoNotify(mRightSelectedPosition);
        mLvRight.setAdapter(mRightAdapter);
        mRightAdapter.setOnItemClickListener(new TwoLevelMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The name comes from the list currently shown, so it belongs to the country last
                // chosen on the left.
                mShowString = mRightDataList.get(position).getName();
                mRightSelectedPosition = position;
                if (mOnSelectedListener != null) {
                    mOnSelectedListener.getValue(mShowString, mLeftSelectedPosition, mRightSelectedPosition);
                }
            }
        });
        // With the starting value -1 this is skipped, so mShowString stays null after
        // construction.
        if (mRightSelectedPosition < mChildren.size() && mRightSelectedPosition != -1) {
            mShowString = mRightDataList.get(mRightSelectedPosition).getName();
        }
        setDefaultSelected();

    }


    /**
     * Scrolls each list to its stored position; at construction the right one gets -1.
     */
    private void setDefaultSelected() {
        mLvLeft.setSelection(mLeftSelectedPosition);
        mLvRight.setSelection(mRightSelectedPosition);
    }

    /**
     * 监听数据
     */
    public interface OnSelectedListener {
        /**
         * Called on every right-column click with the city name, the left (country) index and the
         * city's index within that country.
         */
        void getValue(String name, int leftPosition, int rightPosition);
    }

    public void setmOnSelectedListener(OnSelectedListener onSelectedListener) {
        mOnSelectedListener = onSelectedListener;
    }

    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    /**
     * Shape of one array element for Gson; its values are read once in init and copied into
     * Country objects.
     */
    private class LeftData {

        private String country_name;
        private List<CityInfo> city_info;
        private String country_id;

        public String getCountry_id() {
            return country_id;
        }

        public void setCountry_id(String country_id) {
            this.country_id = country_id;
        }

        public String getCountry_name() {
            return country_name;
        }

        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        public List<CityInfo> getCity_info() {
            return city_info;
        }

        public void setCity_info(List<CityInfo> city_info) {
            this.city_info = city_info;
        }

        private class CityInfo {

            private String city_name;
            private String city_id;

            public String getCity_id() {
                return city_id;
            }

            public void setCity_id(String city_id) {
                this.city_id = city_id;
            }

            public String getCity_name() {
                return city_name;
            }

            public void setCity_name(String city_name) {
                this.city_name = city_name;
            }
        }
    }

    /**
     * Plain id/name pair shown by both adapters; countries and cities share this type.
     */
    public class Country {
        private String id;
        private String name;

        public Country(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
