/*
 * Lets the user search a remote product list, pick products, and then publish either a picture
 * post or a subject that carries those products plus apps handed in by the caller. initData builds
 * one shared paging request whose callback feeds showData. Both the search key and the pull
 * gestures re-run that same request with a new range. Picks flow from the adapters back through
 * selectApp and delete into the horizontal selected strip. The finish button runs sendProduct,
 * then an optional image upload, then sendData, then issuePic or createSubject, and returnResult
 * hands state back to the caller on every exit.
 */
package com.lanbenor.findapp.view.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.ProductList;
import com.lanbenor.findapp.bean.prot30.Response.ProductListResponse;
import com.lanbenor.findapp.bean.prot30.Response.ResultIdResponse;
import com.lanbenor.findapp.bean.prot30.Response.UploadImageResponse;
import com.lanbenor.findapp.event.IssuePicAddEvent;
import com.lanbenor.findapp.event.SubjectAddEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.PictureUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.findapp.widget.LoadingDialog.ClickListener;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.InputMethodUtil;
import com.lanbenor.framework.widget.HorizonListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class SelectProductActivity extends SherlockActivity
                                   implements  SelectProductAdapter.SelectProduct, 
                                               SelectedProductAdapter.DeleteInterface {
	private static final String TAG = TagUtil.getTag(SelectProductActivity.class);
	/**
	 * Page size for pull-to-refresh paging, and the same size searchKey asks for with its literal
	 * 10.
	 */
	private static final int PAGE_NUM = 10;
	private AQuery aq;
	/**
	 * Single search request shared by every search and page load; only its "q" and range
	 * parameters change between calls, so its callback always lands in showData.
	 */
	private BaseProtocol<ProductListResponse> request;
	private SelectProductAdapter selectAppsAdapter;
	private SelectedProductAdapter selectedAppsAdapter;
	
	private HorizonListView selectedAppListView;
	
	private PullToRefreshListView listView;
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Chooses the publish call in sendData: 1 sends a picture post, any other value creates a
	 * subject.
	 */
	private int type;
	/**
	 * Apps passed in by the caller; they are never edited here, only sent as ids and echoed back
	 * in the result.
	 */
	private ArrayList<AndroidApps> listObj;
	private ArrayList<ProductInfo> productLists;
	private String title;
	private String content;
	private String imgfile;	
	private BaseProtocol<ResultIdResponse> sendRequest;
	/**
	 * Not used for any decision here; it is read from the intent and passed back unchanged in
	 * returnResult.
	 */
	private boolean willPreview = false;
	private BaseProtocol<UploadImageResponse> uploadRequest;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow behaves like back: it stores the current selection as the result before
		// finishing.
		if(item.getItemId() == android.R.id.home){
			returnResult(false);
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only the first reqCode is used; with one present the caller gets a result through
	 * startActivityForResult, otherwise the screen is started without a result channel.
	 */
	public static void start(Activity activity, int type, String title, String content, 
			String imagePath, ArrayList<AndroidApps> apps, ArrayList<ProductInfo> products, int... reqCode) {
		Intent intent = new Intent(activity, SelectProductActivity.class);
		SelectAppActivity.putExtra(intent, type, title, content, imagePath, apps, products, false);
		if (reqCode != null && reqCode.length > 0) {
			activity.startActivityForResult(intent, reqCode[0]);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Reads the same keys that returnResult writes and returns the isFinished flag; unlike
	 * initData it leaves absent strings as null.
	 */
	private boolean getIssueParm(Intent intent) {
		type = intent.getIntExtra("type", 0);
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		imgfile = intent.getStringExtra("imgfile");
		productLists = (ArrayList<ProductInfo>)intent.getSerializableExtra("selectedProducts");
		listObj = (ArrayList<AndroidApps>)intent.getSerializableExtra("selectedApps");
		return intent.getBooleanExtra("isFinished", false);
	}
	
	/**
	 * Adapters must exist before initDisplay binds them to the lists, and initData must run after
	 * initDisplay: initDisplay hides the selected strip, and initData shows it again when
	 * preselected products arrive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_select_layout);
		aq = new AQuery(this);
		selectAppsAdapter = new SelectProductAdapter(this);
		selectedAppsAdapter = new SelectedProductAdapter(this);
		initDisplay();	
		initData();
	}
	private void initDisplay() {
		//设置Action Bar的外观
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "关联酷品");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	

		aq.id(R.id.searchKey).getEditText().setHint("搜索酷品名称");	
		aq.id(R.id.searchKey).getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mLoadingDialog = (LoadingDialog)aq.id(R.id.loadingDialog).getView();
		
		aq.id(R.id.btn_next).gone();
		// Hides the keyboard and shows the loading dialog before publishing; the dialog stays up
		// until a callback cancels it or turns it into a retry.
		aq.id(R.id.btn_finish).visible().clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodUtil.hideSoftInput(aq.id(R.id.searchKey).getView());
				mLoadingDialog.show();
				sendProduct();
			}
		});
		aq.id(R.id.btn_previous).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnResult(false);
				SelectProductActivity.this.finish();
			}
		});
		
		final AutoCompleteTextView searchKey = (AutoCompleteTextView)aq.id(R.id.searchKey).getView();
		searchKey.setSelection(searchKey.length());
		searchKey.setCursorVisible(true);
		searchKey.setFocusableInTouchMode(true);
		searchKey.setFocusable(true);
		searchKey.requestFocus();
		// A threshold of 1 lets the auto-complete react from the first typed character.
		searchKey.setThreshold(1);
		searchKey.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// The search is posted to run after key handling, and returning true consumes the
				// key.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Only ACTION_DOWN posts the search, so one press of Enter runs one search
					// even though both the down and the up events are consumed.
					if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {
						
						@Override
						public void run() {
							searchKey(searchKey.getText().toString());
						}
					});
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					if (imm.isActive()){
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
		            ret = true;
				}
				return ret;
			}
		});
		listView = (PullToRefreshListView) aq.id(R.id.selectApp_lv).getView();
		listView.getRefreshableView().setAdapter(selectAppsAdapter);			
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With an empty box no request is sent, but the refresh must still be completed,
				// or the pull indicator stays spinning.
				if (TextUtils.isEmpty(searchKey.getText().toString())) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请先输入关键字");
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else {
					// A pull-down restarts from offset 0, so the list is cleared first; this lets
					// showData's offset check accept the reply.
					selectAppsAdapter.clearItems();					
					getData(0, PAGE_NUM, -1);
				}
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (TextUtils.isEmpty(searchKey.getText().toString())) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请先输入关键字");
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else if (selectAppsAdapter.getCount() >= selectAppsAdapter.getTotal()){
					listView.post(new Runnable() {
						
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
					CommonUtil.toast(Toast.LENGTH_SHORT, "已经到底了!");
				} else {
					// The next page starts at the current count: with 20 rows shown, it asks for
					// offset 20 and limit 10.
					getData(selectAppsAdapter.getCount(), PAGE_NUM, GlobalConstants.DefaultCacheRefreshTime);
				}
			}

		});
		
		selectedAppListView = (HorizonListView)aq.id(R.id.selectedApp_lv).getView();
		selectedAppListView.setAdapter(selectedAppsAdapter);
		selectedAppListView.setPageMode(HorizonListView.PageMode.ALIGN_CENTER);
		
		// Starting state: a hint asks for a search, and the selected strip stays hidden until
		// something is selected.
		aq.id(R.id.textViewTip).text("请搜索需要添加的酷品");
		aq.id(R.id.selectedApp_lv).gone();
		aq.id(R.id.textViewTip).visible();

	}
	
	/**
	 * Sets "q" on the shared request; later pulls through getData reuse this stored keyword, not
	 * whatever text is in the box at that moment.
	 */
	private void searchKey(String key) {
		selectAppsAdapter.clearItems();
		selectAppsAdapter.notifyDataSetChanged();
		if (TextUtils.isEmpty(key) == false) {
			request.params("q", key);
			YidumiServerApi.addRange(request, 0, 10);
			request.execute(aq, -1);
		} else {
			aq.id(R.id.textViewTip).visible();
		}
		
	}
	
	/**
	 * Sends only when request.getFinished() returns true; otherwise the gesture sends nothing
	 * here.
	 */
	private void getData(int offset, int limit, long expire) {
		if (request.getFinished()) {
			YidumiServerApi.addRange(request, offset, limit);
			request.execute(aq, -1);
		} 
	}
	
	/**
	 * A null reply or a null results list counts as a network error. An empty page shows "nothing
	 * found" only when it is the first page or the list is empty. A non-empty page is appended
	 * only when its offset equals the current row count, which drops stale replies: with 10 rows
	 * shown, a reply at offset 10 grows the list to 20, while a late reply at offset 0 is ignored.
	 */
	private void showData(ProductList result) {
		if (result != null && result.results != null) {
			if (result.results.size() == 0) {
				if (result.offset == 0 || selectAppsAdapter.getCount() <= 0) {
					selectAppsAdapter.clearItems();
					selectAppsAdapter.notifyDataSetChanged();
					aq.id(R.id.textViewTip).text("未搜索到酷品");
					aq.id(R.id.textViewTip).visible();
					aq.id(R.id.selectedApp_lv).gone();
				}
				listView.onRefreshComplete();
			} else {
				aq.id(R.id.textViewTip).gone();
				selectAppsAdapter.setTotal(result.total);
				Log.d(TAG, "offset = " + result.offset + "selectAppsAdapter.getCount() = " + selectAppsAdapter.getCount());
				if (result.offset == selectAppsAdapter.getCount()) {
					selectAppsAdapter.addItems(result.results);
					selectAppsAdapter.notifyDataSetChanged();
					Log.d(TAG, "total = " + selectAppsAdapter.getTotal() + "selectAppsAdapter.getCount() = " + selectAppsAdapter.getCount());
					// Once every result is loaded, pull-up is turned off by allowing only
					// pull-from-start; otherwise both directions stay enabled.
					if (selectAppsAdapter.getCount() >= selectAppsAdapter.getTotal()) {
						listView.setMode(Mode.PULL_FROM_START);
					} else {
						Log.d(TAG, "PullToRefreshBase.Mode.BOTH");
						listView.setMode(Mode.BOTH);
					}
					// The refresh is completed 500 ms later instead of at once.
					AQUtility.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					}, 500);
				} else {
					listView.onRefreshComplete();
				}
			}			
		} else {
			Toast.makeText(this, "网络错误！", Toast.LENGTH_SHORT).show();
			listView.onRefreshComplete();
		}
		
	}
	/**
	 * The callback unwraps result.data, or passes null when the reply is null, so showData treats
	 * a failed request as a network error.
	 */
	private void initData() {
		request = YidumiServerApi.getProducts(null, null);
		request.callback(new AjaxCallback<ProductListResponse>() {
			public void callback(String url, ProductListResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()){
					Log.i(TAG, "searchApps() return from "+status.getSource()+".\n"+new Gson().toJson(result));
				}
				request.getFinished();
				showData(result != null ? result.data : null);
	        }

		});
		
		//先获取参数，准备发送
		Intent getIntent = this.getIntent();
		type = getIntent.getIntExtra("type", 0);
		// Missing title, content and imgfile are turned into "" so that sendProduct's isEmpty test
		// and the publish calls receive strings.
		title = getIntent.getStringExtra("title") == null ? "" : getIntent.getStringExtra("title");
		content = getIntent.getStringExtra("content") == null ? "" :  getIntent.getStringExtra("content");
		imgfile = getIntent.getStringExtra("imgfile") == null  ? "" : getIntent.getStringExtra("imgfile");
		willPreview = getIntent.getBooleanExtra("willPreview", false);
		listObj = (ArrayList<AndroidApps>) this.getIntent().getSerializableExtra("selectedApps");
		ArrayList<ProductInfo> objs = (ArrayList<ProductInfo>) getIntent.getSerializableExtra("selectedProducts");
		// Products chosen earlier are loaded into the strip and also marked as selected in the
		// result adapter, so both lists agree from the start.
		if (objs != null){
			selectedAppsAdapter.clearItems();
			selectedAppsAdapter.addItems(objs);
			selectAppsAdapter.addSelectedItems(objs);
		}
		
		selectedAppsAdapter.notifyDataSetChanged();
		
		if (selectedAppsAdapter.getCount() > 0) {
			aq.id(R.id.selectedApp_lv).visible();
		} 

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();	
		StatUtil.onResume(this);
	}

	/**
	 * Gives SelectProductAdapter the current number of picks.
	 */
	@Override
	public int selectedCount() {
		return selectedAppsAdapter.getCount();
	}
	
	/**
	 * Replaces the strip with the full list supplied by the result adapter. The update is posted
	 * through AQUtility.post, and the strip is hidden when the list is empty.
	 */
	@Override
	public void selectApp(final ArrayList<ProductInfo> appList) {
		AQUtility.post(new Runnable() {				
			@Override
			public void run() {
				selectedAppsAdapter.clearItems();
				selectedAppsAdapter.addItems(appList);
				selectedAppsAdapter.notifyDataSetChanged();
				if (selectedAppsAdapter.getCount() > 0) {
					aq.id(R.id.selectedApp_lv).visible();
				} else {
					aq.id(R.id.selectedApp_lv).gone();
				}
			}
		});

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * The result is set before finishing, so the caller receives the current selection along with
	 * the unchanged extras.
	 */
	@Override
	public void onBackPressed() {
		returnResult(false);
		this.finish();
		super.onBackPressed();		
	}
	
	/**
	 * On a completed publish only isFinished=true is returned. Otherwise every incoming extra is
	 * echoed back with a fresh copy of the selected products, so the previous screen can rebuild
	 * its state.
	 */
	private void returnResult(boolean isFinish) {
		Intent intent = new Intent();
		if (isFinish) {
			intent.putExtra("isFinished", isFinish);
		} else {
			intent.putExtra("selectedApps", listObj);
			ArrayList<ProductInfo> objs = new ArrayList<ProductInfo>();
			objs.addAll(selectedAppsAdapter.getItems());
			intent.putExtra("type", type);
			intent.putExtra("selectedProducts", objs);
			intent.putExtra("title", title);
			intent.putExtra("willPreview", willPreview);
			intent.putExtra("content", content);
			intent.putExtra("imgfile", imgfile);
			intent.putExtra("isFinished", isFinish);
		}
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Called from the selected strip; the result adapter is updated through deleteItem, both lists
	 * are redrawn, and the strip is hidden once it is empty.
	 */
	@Override
	public void delete(ProductInfo product) {
		selectAppsAdapter.deleteItem(product);
		selectAppsAdapter.notifyDataSetChanged();
		selectedAppsAdapter.notifyDataSetChanged();
		if (selectedAppsAdapter.getCount() > 0) {
			aq.id(R.id.selectedApp_lv).visible();
		} else {
			aq.id(R.id.selectedApp_lv).gone();
		}
		
	}
	
	/**
	 * Without an image it publishes at once with a null URL. With an image it writes a compressed
	 * JPEG to a fixed path, uploads that copy, and passes the returned URL on. A null upload reply
	 * turns the dialog into a retry that runs the whole method again, including the compression.
	 */
	private void sendProduct() {
		if (TextUtils.isEmpty(imgfile)) {
			sendData(null);
		} else {
			// A one-element array lets the anonymous callback store the uploaded URL in a local
			// that must be final.
			final String[] imgUrl = new String[1];

			String dstPath = GlobalConstants.DefaultDownloadDirectory + File.separator + "img.jpg";
			// The MIME type comes from the compressed copy's extension, so it is "image/jpg".
			String ext = getFileExtension(new File(dstPath));
            final String mimeType = "image/" + ext;
			
			PictureUtil.genZoominJpg(imgfile, dstPath);
			uploadRequest = YidumiServerApi.uploadImage(new File(dstPath), mimeType);
			uploadRequest.callback(new AjaxCallback<UploadImageResponse>() {
				public void callback(String url, UploadImageResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()){
						Log.i(TAG, "uploadImage() return from "+status.getSource()+".\n"+new Gson().toJson(result));
					}
					if (result == null) {
						if (mLoadingDialog != null) {
							mLoadingDialog.fail(new ClickListener() {
								@Override
								public void onClick() {
									sendProduct();
								}
							});
						} 
					} else {
						// A code other than 200 closes the dialog and shows the server status; a
						// code of 200 with status "Ok" moves on to publishing with data.url.
						if (result.code != 200) {
							CommonUtil.toast(0, "提交失败！ " + result.status);
							mLoadingDialog.cancel();
						} else if (result.code == 200 && 
								(result.status.equals("Ok") == true)) {
							imgUrl[0] = result.data.url;
							sendData(imgUrl[0]);
						}
					}
				}
			});
			uploadRequest.execute(aq, -1);
		}
	}
	
	/**
	 * Turns the caller's apps and the strip's products into id arrays in list order. An array
	 * stays null when its list is empty: for example two apps give appArr with their two ids, and
	 * no products give a null productArr.
	 */
	private void sendData(final String imgUrl) {
		String[] productArr = null;
        String[] appArr = null;
        if (listObj != null && listObj.size() > 0){
        	appArr = new String[listObj.size()];
            int cnt = 0;
			for (AndroidApps androidApp : listObj){
            	appArr[cnt++] = androidApp.id;
            }
        }
        
        // Product ids come from the strip's current items, not from the productLists field read
        // out of the intent.
        final ArrayList<ProductInfo> productLists = selectedAppsAdapter.getItems();
        if (productLists != null && productLists.size() > 0){
        	productArr = new String[productLists.size()];
        	int cnt = 0;
        	for (ProductInfo productInfo : productLists){
        		productArr[cnt++] = productInfo.id;
        	}
        }     
        if (type == 1) {
            issuePic(imgUrl, productArr, appArr);
        } else {
        	createSubject(imgUrl, productArr, appArr);
        }
	}
	
	/**
	 * Creates the subject in the default forum with title and content. A null reply offers a retry
	 * that repeats this call with the same arguments, without uploading again. A non-null reply
	 * closes the dialog, and on success posts SubjectAddEvent, returns isFinished and closes the
	 * screen.
	 */
	private void createSubject(final String imgUrl, final String[] productArr, final String[] appArr) {
		sendRequest = YidumiServerApi.createSubject(GlobalConstants.dftForumId, title, content, imgUrl, appArr, productArr);
		sendRequest.callback(new AjaxCallback<ResultIdResponse>() {
			public void callback(String url, ResultIdResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()){
					Log.i(TAG, "createSubject() return from "+status.getSource()+".\n"+new Gson().toJson(result));
				}
				if (result == null) {
					if (mLoadingDialog != null) {
						mLoadingDialog.fail(new ClickListener() {
							@Override
							public void onClick() {
								createSubject(imgUrl, productArr, appArr);
							}
						});
					} 
				} else {
					mLoadingDialog.cancel();
					if (result.code != 200) {
						CommonUtil.toast(0, "创建话题失败！");
					} else {
						CommonUtil.toast(0, "创建话题成功！");
						EventBus.getDefault().post(new SubjectAddEvent());
						returnResult(true);
						SelectProductActivity.this.finish();
					}
				}
			}
		});
		sendRequest.execute(aq, -1);
	}
	
	/**
	 * Works like createSubject but sends only content, not the title, and on success posts
	 * IssuePicAddEvent. A failure shows the server status.
	 */
	private void issuePic(final String imgUrl, final String[] productArr, final String[] appArr) {
		sendRequest = YidumiServerApi.issuePic(content, imgUrl, appArr, productArr);
		sendRequest.callback(new AjaxCallback<ResultIdResponse>() {
			public void callback(String url, ResultIdResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()){
					Log.i(TAG, "issuePic() return from "+status.getSource()+".\n"+new Gson().toJson(result));
				}
				if (result == null) {
					if (mLoadingDialog != null) {
						mLoadingDialog.fail(new ClickListener() {
							@Override
							public void onClick() {
								issuePic(imgUrl, productArr, appArr);
							}
						});
					} 
				} else {
					mLoadingDialog.cancel();
					if (result.code != 200) {
						CommonUtil.toast(0, "提交失败！ " + result.status);
					} else {
						EventBus.getDefault().post(new IssuePicAddEvent());
						returnResult(true);
						SelectProductActivity.this.finish();
					}
				}
			}
		});
		sendRequest.execute(aq, -1);
	}
	
	/**
	 * Takes the text after the last dot, so "img.jpg" gives "jpg" and "a.b.png" gives "png". A
	 * name with no dot, or whose only dot is the first character as in ".hidden", gives "".
	 */
	private String getFileExtension(File file){
		String filename = file.getName();
		return (filename.lastIndexOf(".") == -1 || filename.lastIndexOf(".") == 0) ? "" : filename.substring(filename.lastIndexOf(".")+1); 
	}
}
