/*
 * Show and hide actions implemented by menu views such as TwoLevelMenu.
 */
package com.renbetro.client.user.twolevelmenu.view;

/**
 * 显示基类动作
 */
public interface ViewBaseAction {

	public void show();

	public void hide();

}
