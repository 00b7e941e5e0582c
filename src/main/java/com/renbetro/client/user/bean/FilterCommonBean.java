/*
 * Immutable pair of a filter value and its display text, fixed at construction with no setters.
 */
package com.renbetro.client.user.bean;

/**
 * 筛选项：id 为发给服务器的值，name 为显示的文字
 */
public class FilterCommonBean {

    private String id;
    private String name;

    public FilterCommonBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
