/*
 * Immutable value holding a phone region's server key, dialling code and display name. All three
 * are set once in the constructor and only read afterwards.
 */
package com.renbetro.client.user.bean;

/**
 * 手机号的国家/地区：id 为发给服务器的地区键，code 为电话区号，name 为国家/地区名称
 */
public class CountryCodeBean {

    private String id;
    private String code;
    private String name;

    public CountryCodeBean(String id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
