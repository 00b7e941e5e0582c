/*
 * Immutable category record that can travel inside a Bundle. writeToParcel writes id, name and
 * image in that order, and the Parcel constructor reads them back in the same order.
 */
package com.renbetro.client.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 产品分类（首页分类格子的一项），放在 Bundle 里传给 ProductTypeFragment
 */
public class ProductType implements Parcelable {

    private String id;
    private String name;
    private String image;

    public ProductType(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    /**
     * The reads must follow writeToParcel's order exactly. Swapping two of them would silently
     * swap those fields after a round trip.
     */
    protected ProductType(Parcel in) {
        id = in.readString();
        name = in.readString();
        image = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 分类图标的 url
     */
    public String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image);
    }

    /**
     * Android's Parcelable mechanism looks up this public static field, named CREATOR, to rebuild
     * instances and arrays from a Parcel.
     */
    public static final Creator<ProductType> CREATOR = new Creator<ProductType>() {
        @Override
        public ProductType createFromParcel(Parcel in) {
            return new ProductType(in);
        }

        @Override
        public ProductType[] newArray(int size) {
            return new ProductType[size];
        }
    };
}
