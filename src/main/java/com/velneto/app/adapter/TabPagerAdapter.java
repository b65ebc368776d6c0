/*
 * Supplies a ViewPager with a list of fragments and a parallel array of titles, where titles[i]
 * labels fragments.get(i). The titles array must be at least as long as the fragment list.
 */
package com.velneto.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
	
	private ArrayList<Fragment> fragments;
	private String[] titles;
	
	public TabPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments,String[] titles) {
		super(fragmentManager);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	/**
	 * Every item is reported as changed, so each existing page is removed and added again when the
	 * data changes.
	 */
	@Override
	public int getItemPosition(Object object) {
		// 这是调用frag.notifyDataSetChanged();才能有效执行的语句
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
