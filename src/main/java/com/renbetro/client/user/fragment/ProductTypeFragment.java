/*
 * Shows a grid of product types passed in the fragment arguments under args, optionally tied to a
 * destination city id. The caller must set the arguments, because both reads below use them
 * directly.
 */
package com.renbetro.client.user.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.renbetro.client.user.R;
import com.renbetro.client.user.adapter.ProductTypeAdapter;
import com.renbetro.client.user.bean.ProductType;

import java.util.ArrayList;

/**
 * 首页产品分类Fragment
 */
public class ProductTypeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_type, container, false);
        GridView gvProductType = (GridView) view.findViewById(R.id.gv_product_type);
        ArrayList<ProductType> productTypes = getArguments().getParcelableArrayList("args");
        String des_city_id = getArguments().getString("des_city_id");
        BaseAdapter adapter ;
        // Without des_city_id the adapter is built with no city; the two constructors differ only
        // in that argument.
        if(des_city_id != null) {
            adapter = new ProductTypeAdapter(getActivity(), productTypes, des_city_id);
        } else {
            adapter = new ProductTypeAdapter(getActivity(), productTypes);
        }

        gvProductType.setAdapter(adapter);
        return view;
    }
}
