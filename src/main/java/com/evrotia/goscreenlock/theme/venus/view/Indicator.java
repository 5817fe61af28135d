package com.evrotia.goscreenlock.theme.venus.view;

/**
 * 
 * 指示器接口
 *
 */
interface Indicator {

	/**
	 * 展现指示器
	 */
	void show();
	
	/**
	 * 隐藏指示器
	 */
	void hide();
	
}
