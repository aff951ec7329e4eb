/*
 * Shows one channel's article list with an optional carousel header that scrolls by itself.
 * Creating the view builds a list helper around the channel's tag request, adds the carousel
 * header, shows cached carousel data and fetches fresh data, then starts the list load. The helper
 * calls back here to draw rows, open an article and refetch the carousel. The carousel timer in
 * CtrlAutoScroll starts when carousel data arrives or on resume, and stops on pause. EventBus
 * events, received between view creation and view destruction, reload the list after a user update
 * and switch a row's favorite mark.
 */
package com.lanbenor.findapp.view.yidu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.viewpagerindicator.PageIndicator;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.CarouselInfo;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.bean.prot30.Response.CarouselsResponse;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.utils.LayoutUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class YiduRankFragment extends Fragment {
	private static final String TAG = TagUtil.getTag(YiduRankFragment.class);

	private AQuery aq;

	private ImageOptions previewOptions, avatarOptions, iconOptions;

	private CtrlAutoScroll mAutoScroll;

	private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;

	/**
	 * Whether the one-time scroll tip is still pending. It is loaded from preferences and set
	 * false once the tip has been shown.
	 */
	private boolean isFirstMainFragment = false;

	private YiduHeaderAdapter headerAdapter;

	/**
	 * Set in onCreate from the arguments. onCreateView and initHeaderData read its fields without
	 * a null check, so the fragment must be built through newInstance with a non-null channel.
	 */
	private ChannelInfo mChannelInfo;

	public static YiduRankFragment newInstance(ChannelInfo channelInfo) {
		YiduRankFragment fragment = new YiduRankFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("channelInfo", channelInfo);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mChannelInfo = getArguments() != null ? (ChannelInfo) getArguments().getSerializable("channelInfo") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yidu_page_layout, container, false);

		// These three must exist before initListHeader runs as the argument to addListHeader
		// below, because it inflates through aq and binds headerAdapter.
		mAutoScroll = new CtrlAutoScroll();
		headerAdapter = new YiduHeaderAdapter(getActivity());
		aq = new AQuery(getActivity(), view);

		// Registered per view and unregistered in onDestroyView, so events only reach this
		// fragment while the list views exist.
		EventBus.getDefault().register(this);

		iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_icon_default, true);
		avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

		mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(
				getActivity(),
				this,
				view,
				R.layout.yidu_list_item,
				YidumiServerApi.getTagArticles("" + mChannelInfo.tagId, null, null),
				new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {
					public String getId(ArticleInfo itemInfo) {
						return itemInfo.id;
					}

					public void itemClick(int position, ArticleInfo itemInfo) {
						Intent intent = new Intent(aq.getContext(), ArticleActivity.class).putExtra("articleInfo", itemInfo);
						startActivity(intent);
					}

					public void drawItemView(AQuery aq, ArticleInfo itemInfo, int position, View convertView, ViewGroup parent) {
						drawItem(aq, itemInfo, position, convertView, parent, avatarOptions, previewOptions, true);
					}

					// Every list fetch start also refetches the carousel, so reloading the list
					// reloads the header too.
					public void getListDataStart(int offset, int limit) {
						initHeaderData();
					}

					public void getListDataFinished(String url, ArticleListResponse result, AjaxStatus status) {
					}

					// A null response gives a null header and a null list rather than throwing.
					public CommonListHeader getListHeader(ArticleListResponse articleListResponse) {
						return articleListResponse != null ? articleListResponse.data : null;
					}

					public List<ArticleInfo> getListData(ArticleListResponse articleListResponse) {
						return articleListResponse != null && articleListResponse.data != null ? articleListResponse.data.results : null;
					}
				})
				.addListHeader(initListHeader());

		mListViewUtils.initDisplay();

		// Must follow the helper's construction, since it attaches a touch listener to the
		// helper's list view.
		checkFirstMainTips();

		initHeaderData();

		mListViewUtils.initData();

		return view;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);

		super.onDestroyView();
	}

	/**
	 * Same as the full overload with showSort false, so rank badges are hidden and take no space.
	 */
	public static void drawItem(AQuery aq, ArticleInfo articleInfo,
			int position, View convertView, ViewGroup parent,
			ImageOptions avatarOptions, ImageOptions previewOptions,
			boolean bShowMark) {
		drawItem(aq, articleInfo, position, convertView, parent, avatarOptions, previewOptions, bShowMark, false);
	}

	public static void drawItem(AQuery aq, ArticleInfo articleInfo,
			int position, View convertView, ViewGroup parent,
			ImageOptions avatarOptions, ImageOptions previewOptions,
			boolean bShowMark, boolean showSort) {
		boolean loadOnlyFromMemory = false;

		// 显示文章描述图片
		if (articleInfo.coverfigure != null) {
			String cover_url = YidumiServerApi.getImageUrl(articleInfo.coverfigure);
			BitmapUtil.loadImageEx(aq.id(R.id.yidu_listitem_image), cover_url, previewOptions, loadOnlyFromMemory);
		} else {
			aq.id(R.id.yidu_listitem_image).image(R.drawable.main_header_item_img_null);
		}

		// 显示文章描述标题
		if (articleInfo.title != null) {
			aq.id(R.id.yidu_listitem_title_text).text(articleInfo.title);
		}

		//显示人气值
		aq.id(R.id.yidu_hotdegree_num_text).text(articleInfo.attitudes != null ? String.valueOf(articleInfo.attitudes.score) : "0");

		// 是否显示视频
		if (articleInfo.android != null && articleInfo.android.videoCnt > 0) {
			aq.id(R.id.yidu_listitem_video_image).visible();
			aq.id(R.id.yidu_listitem_point_image).visible();
		} else {
			aq.id(R.id.yidu_listitem_video_image).gone();
			aq.id(R.id.yidu_listitem_point_image).gone();
		}

		if (articleInfo.user != null) {
			// 作者头像
			if (articleInfo.user.avatar != null) {
				String avatar_url = YidumiServerApi.getImageUrl(articleInfo.user.avatar);
				BitmapUtil.loadImageEx(aq.id(R.id.yidu_listitem_author_image), avatar_url, avatarOptions, loadOnlyFromMemory);
			} else {
				aq.id(R.id.yidu_listitem_author_image).image(R.drawable.usericon_default);
			}

			// 作者姓名
			if (articleInfo.user.nickName != null) {
				aq.id(R.id.yidu_listitem_created).text(articleInfo.user.nickName);
			}
		}

		// 是否显示收藏标记
		if (bShowMark) {
			if (IdsUtils.isMyFavArtile(articleInfo.id)) {
				aq.id(R.id.yidu_listitem_leftmark).visible();
			} else {
				aq.id(R.id.yidu_listitem_leftmark).invisible();
			}
		} else {
			aq.id(R.id.yidu_listitem_leftmark).gone();
		}

		//显示１，２，３书签
		if(showSort) {
			// Positions 0, 1 and 2 show badges sort_1, sort_2 and sort_3 with the labels "1", "2"
			// and "3". Position 3 and later hide the badge but keep its space.
			if(position < 3) {
				aq.id(R.id.yidu_listitem_rightSort).visible();
				aq.id(R.id.yidu_listitem_rightSort_text).visible().text("" + (position +1));
				switch (position) {
				case 0:
					aq.id(R.id.yidu_listitem_rightSort).image(R.drawable.sort_1);
					break;
				case 1:
					aq.id(R.id.yidu_listitem_rightSort).image(R.drawable.sort_2);
					break;
				case 2:
					aq.id(R.id.yidu_listitem_rightSort).image(R.drawable.sort_3);
					break;
				}
			} else {
				aq.id(R.id.yidu_listitem_rightSort).invisible();
				aq.id(R.id.yidu_listitem_rightSort_text).invisible();
			}
		} else {
			aq.id(R.id.yidu_listitem_rightSort).gone();
			aq.id(R.id.yidu_listitem_rightSort_text).gone();
		}
	}

	// 只有 idx == 1 的频道显示轮播图
	private View initListHeader() {
		View headerView = null;
		// Any other channel, or a missing channel, returns null and gets no carousel.
		if (mChannelInfo != null && mChannelInfo.idx == 1) {
			headerView = aq.inflate(null, R.layout.yidu_list_header, null);
			final ViewPager viewPager = (ViewPager)headerView.findViewById(R.id.viewpager);
			viewPager.setAdapter(headerAdapter);
			PageIndicator indicator = (PageIndicator)headerView.findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int i, float v, int i2) {
				}

				@Override
				public void onPageScrollStateChanged(int i) {
				}

				@Override
				public void onPageSelected(int i) {
					// 首尾页跳转，实现循环轮播
					int pageIndex = i;
					List<CarouselInfo> lst = headerAdapter.getData();
					if(lst != null) {
						if(i == 0)
							pageIndex = lst.size();
						else if(i == lst.size()+1) {
							pageIndex = 1;
						}
						if(i != pageIndex) {
							viewPager.setCurrentItem(pageIndex, false);
						}
					}
				}
			});
			// Starts on page 1, the first real item, so page 0 stays an edge page.
			indicator.setCurrentItem(1);
		}

		return headerView;
	}

	//显示第一次显示主页面提示界面
	private void checkFirstMainTips() {
		// Defaults to true, so the tip is pending until it has been shown once.
		isFirstMainFragment = SharedPreferencesUtil.getBoolean("v3_isFirstMainFragment", "v3_isFirstMainFragment", true);
		if(isFirstMainFragment) {
			mListViewUtils.getListView().getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
				float downY = 0;
				boolean executed = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_UP:
						downY = 0;
						executed = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// A downY of 0 means no reference point yet, so the first move of a
						// gesture only records its position.
						if(downY == 0)
							downY = event.getY();
						// A positive offset means the finger moved up. For example, a downY of 500
						// followed by a move to 480 gives an offset of 20.
						float offY = downY - event.getY();
						if(offY > 0) {
							if(!executed) {
								// The tip is shown only when the first upward move of a gesture
								// happens with more than three rows scrolled past. executed stops
								// further checks until ACTION_UP resets it.
								if(((ListView)v).getFirstVisiblePosition() > 3) {
									if(isFirstMainFragment) {
										isFirstMainFragment = false;
										SharedPreferencesUtil.setBoolean("v3_isFirstMainFragment", "v3_isFirstMainFragment", isFirstMainFragment);
										aq.id(R.id.mainlist_highlight_image).image(R.drawable.main_tip_image);
										LayoutUtil.setRelativeLayoutParmsRule(aq.id(R.id.mainlist_highlight_image).getView(), RelativeLayout.ALIGN_PARENT_LEFT);
										aq.id(R.id.mainlist_highlight_tip).visible();
										aq.id(R.id.mainlist_highlight_tip).clicked(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												aq.id(R.id.mainlist_highlight_tip).gone();
											}
										});
									}
								}
								executed = true;
							}
						} else if (offY < 0) {
							if(!executed) {
								executed = true;
							}
						}
						downY = event.getY();
						break;
					default:
						break;
					}
					// Returning false leaves the touch to the list, so scrolling still works while
					// this listener watches.
					return false;
				}
			});

		}
	}

	/**
	 * Does nothing when the channel has no tagId. The carousel then keeps whatever data it already
	 * has.
	 */
	private void initHeaderData() {
		if (mChannelInfo.tagId != null) {
			BaseProtocol<CarouselsResponse> headerRequest = YidumiServerApi.getArticleCarousel(mChannelInfo.tagId + "");
			headerRequest.callback(new AjaxCallback<CarouselsResponse>() {
				public void callback(String url, CarouselsResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "getArticleCarousel() return from " + status.getSource() + ".\n" + (new Gson()).toJson(result));
					}

					if (result == null || result.data == null || result.data.results == null) {
						CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
						return;
					}

					// Skips the update if the fragment has been detached by the time the response
					// arrives.
					if(getActivity() != null) {
						showHeader(result.data.results);
					}
				}
			});

			// Cached carousel data is shown at once. A network request is made only when the cache
			// is older than the default refresh time, and its callback above replaces the shown
			// data.
			CarouselsResponse cacheData = headerRequest.getCacheResult(0L);
			if (cacheData != null && cacheData.data != null && cacheData.data.results != null) {
				showHeader(cacheData.data.results);
			}
			if (headerRequest.isCacheExpired(GlobalConstants.DefaultCacheRefreshTime)) {
				headerRequest.execute(aq, -1L);
			}
		}
	}

	private void showHeader(List<CarouselInfo> result) {

		// Stops any pending tick before startAutoScroll posts a new one, so only one timer chain
		// runs. An empty result leaves the timer stopped.
		if(mAutoScroll.bRunning)
			mAutoScroll.stopAutoScroll();

		if(result == null || result.size() <= 0)
			return;

		headerAdapter.setData(result);
		headerAdapter.notifyDataSetChanged();

		// Start Auto Scroll
		mAutoScroll.startAutoScroll();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restarts the timer only if the carousel has more than one page and no chain is already
		// running.
		if (headerAdapter != null && headerAdapter.getCount() > 1) {
			if (!mAutoScroll.bRunning) {   // 没有运行的情况下再启动
				mAutoScroll.startAutoScroll();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		mAutoScroll.stopAutoScroll();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("FIX_ANDROID_BUG_19917", "dummy");
		super.onSaveInstanceState(outState);
	}

	/**
	 * 用户信息更新后刷新数据
	 */
	public void onEventMainThread(UpdateUserInfoEvent event) {
		if (event != null && event.register != null) {
			// Clears the rows, adds the member id as the _user parameter when there is one, and
			// reloads from the first page.
			mListViewUtils.getAdapter().clearItems();

			if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
				mListViewUtils.getRequest().urlParams("_user", GlobalConstants.MemberId);
			}

			mListViewUtils.reloadFirstPage();
		}
	}

	public void onEventMainThread(MarkChangeEvent event) {
		if(event.articleInfo != null) {
			// A negative position means the article is not in the loaded list, and the event is
			// ignored.
			int pos = mListViewUtils.getAdapter().getItemPosById(event.articleInfo.id);

			if(pos >= 0) {
				// Updates both the cached item and the row on screen, so the mark stays right
				// after a reload from cache and right now.
				mListViewUtils.modifyCacheItem(pos, new ListViewUtils.Item<ArticleInfo>() {
					@Override
					public boolean modify(ArticleInfo info) {
						info.isCollected = event.bAddEvent;
						return true;
					}
				});

				mListViewUtils.refreshItemViewByPos(pos, new ListViewUtils.Item<ArticleInfo>() {
					@Override
					public boolean modify(ArticleInfo info) {
						info.isCollected = event.bAddEvent;
						return true;
					}
				}, new ListViewUtils.ItemView<ArticleInfo>() {
					@Override
					public void draw(ArticleInfo info, View itemView) {
						// Uses the same visible/invisible rule as drawItem's favorite mark.
						View v = itemView.findViewById(R.id.yidu_listitem_leftmark);
						if(info.isCollected) {
							v.setVisibility(View.VISIBLE);
						} else {
							v.setVisibility(View.INVISIBLE);
						}
					}
				});
			}

		}
	}

	/**
	 * Moves the carousel forward one page every 5 seconds by posting a runnable that reposts
	 * itself. bRunning records whether a chain has been started, so callers can avoid starting a
	 * second one.
	 */
	class CtrlAutoScroll {
		public boolean bRunning = false;
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ViewPager vp = (ViewPager) aq.id(R.id.viewpager).getView();

				if (vp != null) {
					int size = headerAdapter.getCount();
					// Wraps to page 0 at the end. With a count of 5, moving on from page 4 gives
					// next = 5, which is not below 5, so the pager goes to page 0.
					int next = vp.getCurrentItem() + 1;
					if (next < size)
						vp.setCurrentItem(next, true);
					else
						vp.setCurrentItem(0, true);

					// Reposts only when the pager view is found, so the chain ends on its own once
					// the view is gone.
					AQUtility.postDelayed(runnable, 5 * 1000);
				}
			}
		};

		private void stopAutoScroll() {
			bRunning = false;

			// Removes the pending post, which ends the chain because each tick schedules the next
			// one.
			AQUtility.removePost(runnable);
		}

		private void startAutoScroll() {
			bRunning = true;

			AQUtility.postDelayed(runnable, 5 * 1000);
		}
	}
}
