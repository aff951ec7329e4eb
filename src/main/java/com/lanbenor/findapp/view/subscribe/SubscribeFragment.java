package com.lanbenor.findapp.view.subscribe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.user.UserSubscribedFragment;

import de.greenrobot.event.EventBus;

/**
 * 订阅 channel of MainActivity: the articles of the member's subscriptions, with the 订阅 action
 * opening SubscribeTagActivity to manage them. A subscription change (TagChangeEvent, posted sticky
 * by the subscribe lists) reloads the first page.
 */
public class SubscribeFragment extends UserSubscribedFragment {

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarUtil.removeAllMenu(menu);
		ActionBarUtil.addSubscribe(getActivity(), menu);
		ActionBarUtil.addSearch(getActivity(), menu);
		MainActivity.createSettingMenuItem(menu, inflater, getActivity());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = super.onCreateView(inflater, root, savedInstanceState);
		EventBus.getDefault().registerSticky(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	public void onEventMainThread(TagChangeEvent event) {
		mListViewUtils.reloadFirstPage();
	}
}
