/*
 * Shows the reply box for a subject and picks the target from its arguments when the view is
 * built: the subject itself, or one reply. It sends the text as one request at a time. A cancel
 * hides the keyboard and tells the host, a success hides the keyboard and asks the host to
 * refresh, and any failure only shows a toast and keeps the typed text.
 */
package com.lanbenor.findapp.view.subject;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.InputMethodUtil;

/**
 * 回复框: the reply box in SubjectDetailActivity's bottom layer. Arguments: "subjectId", "action"
 * (false replies to the subject, true to the reply "replyTo"). A posted reply calls
 * replyRefresh, cancel calls replyCancel.
 */
public class SubjectReplyFragment extends SherlockFragment {
	private static final String TAG = TagUtil.getTag(SubjectReplyFragment.class);
	/**
	 * The host is set by the constructor and again in onAttach. The cast there throws
	 * ClassCastException if the host does not implement OnIndicateAttitude.
	 */
	private OnIndicateAttitude mListener;
	private AQuery aq;
	private BaseProtocol<SimpleResponse> request;

	/**
	 * Android re-creates fragments through this constructor, and onAttach then supplies the
	 * listener.
	 */
	public SubjectReplyFragment() {
	}

	public SubjectReplyFragment(SubjectDetailActivity activity) {
		mListener = activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A fragment re-created through the no-argument constructor gets its listener here.
		mListener = (OnIndicateAttitude) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_comment, container, false);
		aq = new AQuery(getActivity(), view);
		// Arguments must be set before the fragment is shown; otherwise getArguments returns null
		// and this line throws.
		final String subjectId = getArguments().getString("subjectId");
		final boolean action = getArguments().getBoolean("action");
		final String replyTo = getArguments().getString("replyTo");

		aq.id(R.id.addcomment_title_text).text(action ? "回复" : "发表跟帖");
		// Focus starts in the text field so the user can type at once.
		aq.id(R.id.addcomment_edit).getView().requestFocus();
		aq.id(R.id.addcomment_cancel_button).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodUtil.hideSoftInput(aq.id(R.id.addcomment_edit).getView());
				mListener.replyCancel();
			}
		});
		aq.id(R.id.addcomment_ok_button).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CharSequence e = aq.id(R.id.addcomment_edit).getText();
				// Only empty text is refused, so whitespace is sent as it is.
				if (TextUtils.isEmpty(e)) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请输入回复内容！");
				} else if (request == null || request.getFinished()) {
					request = action ? YidumiServerApi.addReplyReply(subjectId, e.toString(), replyTo)
							: YidumiServerApi.addSubjectReply(subjectId, e.toString());
					request.callback(new AjaxCallback<SimpleResponse>() {

						@Override
						public void callback(String url, SimpleResponse result, AjaxStatus status) {
							if (AQUtility.isDebug()) {
								Log.i(TAG, "addReply() return from " + status.getSource() + ".\n"
										+ new Gson().toJson(result));
							}
							// On failure the box stays open with its text, so the user can send
							// again.
							if (result == null) {
								CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
							} else if (result.code != 200) {
								CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
							} else {
								CommonUtil.toast(Toast.LENGTH_SHORT, "回复成功！");
								InputMethodUtil.hideSoftInput(aq.id(R.id.addcomment_edit).getView());
								// The keyboard is hidden before the host refreshes, since the host
								// may close this box.
								mListener.replyRefresh();
							}
						}
					});
					request.execute(aq, -1);
				}
			}
		});
		return view;
	}
}
