/*
 * Mutable, Serializable holder for one review being written. The product and order fields are
 * filled from the order. The level, content, anonymity setting and photos are filled in by the
 * user.
 */
package com.renbetro.client.user.comment.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一条待发表的评论：订单里的商品信息，加上用户填写的等级、内容、图片和是否匿名。
 */
public class CommentModel implements Serializable {

	/**
	 * An explicit id stops Java serialization from deriving one from the class shape, so adding a
	 * field does not make older streams unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** 商品图片地址 */
	private String ivProductUrl;
	/** 商品标题 */
	private String title;
	/** 商品价格 */
	private String price;
	/** 商品id */
	private String productId;
	/** 子订单id */
	private String orderId;
	/** 订单（商品）类型 */
	private String orderType;
	/** 评价等级：0满意，1一般，2不满意 */
	private int level;
	/** 评论内容 */
	private String content;
	/** 评论长度（字符数） */
	private int commentLength;
	/** 是否匿名：2匿名，1不匿名 */
	private int isAnonymous;
	/** 选中的图片 */
	private ArrayList<PhotoModel> photos;
	/** 上传后图片的地址，顺序与photos相同 */
	private ArrayList<String> photoUrls;

	public String getIvProductUrl() {
		return ivProductUrl;
	}

	public void setIvProductUrl(String ivProductUrl) {
		this.ivProductUrl = ivProductUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	/**
	 * A level that was never set reads as 0, the first value on the level scale.
	 */
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCommentLength() {
		return commentLength;
	}

	public void setCommentLength(int commentLength) {
		this.commentLength = commentLength;
	}

	public int getIsAnonymous() {
		return isAnonymous;
	}

	public void setIsAnonymous(int isAnonymous) {
		this.isAnonymous = isAnonymous;
	}

	public ArrayList<PhotoModel> getPhotos() {
		// Null until setPhotos is called. There is no default empty list.
		return photos;
	}

	public void setPhotos(ArrayList<PhotoModel> photos) {
		// Stores the caller's list itself, not a copy, so later changes to that list show up here.
		this.photos = photos;
	}

	public ArrayList<String> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(ArrayList<String> photoUrls) {
		// Stores the given list itself. Its order should match photos.
		this.photoUrls = photoUrls;
	}
}
