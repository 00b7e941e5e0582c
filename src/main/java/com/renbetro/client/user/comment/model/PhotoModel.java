/*
 * A local image picked by the user, identified only by its path. equals and hashCode use
 * originalPath alone, so the isChecked flag never affects equality or hashing.
 */
package com.renbetro.client.user.comment.model;

import java.io.Serializable;

/**
 * 本地图片：图片在设备上的路径和是否被选中。
 * 两个对象路径相同即视为同一张图片，所以在页面之间传递（序列化）后仍能用 contains/remove 找到。
 */
public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 图片文件的绝对路径 */
	private String originalPath;
	/** 是否被选中 */
	private boolean isChecked;

	/**
	 * Leaves originalPath null. Such models are all equal to each other.
	 */
	public PhotoModel() {
	}

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PhotoModel)) {
			return false;
		}
		String otherPath = ((PhotoModel) o).originalPath;
		// The comparison handles null paths: two models without a path are equal, for example new
		// PhotoModel() and new PhotoModel().
		return originalPath == null ? otherPath == null : originalPath.equals(otherPath);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal paths give equal hashes, and a null path hashes to 0.
		return originalPath == null ? 0 : originalPath.hashCode();
	}
}
