package com.lanvaro.activity;

import android.widget.AbsListView;

/**
 * 列表界面的基类：子类在onCreate中找到自己的列表并放入listView
 */
public class AbsListViewBaseActivity extends NewCommonActivity {

	protected AbsListView listView;
}
