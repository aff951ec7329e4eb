package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.callback.AjaxCallback;

import java.io.File;

/**
 * Stand-in for android-query 0.25.9's AQuery (com.googlecode.android-query), shadowing the jar's
 * class of the same name: the same constructors over the served AbstractAQuery, plus the resumable
 * download the app calls, which 0.25.9 lacks.
 */
public class AQuery extends AbstractAQuery<AQuery> {

	public AQuery(Activity act) {
		super(act);
	}

	public AQuery(View root) {
		super(root);
	}

	public AQuery(Context context) {
		super(context);
	}

	public AQuery(Activity act, View root) {
		super(act, root);
	}

	/**
	 * Downloads url into target. With resume the bytes target already holds are kept and only the
	 * rest is asked for (a Range request); without it the download starts from nothing. The
	 * callback gets progress(url, read, total) while bytes arrive, then target (null on failure).
	 */
	public AQuery download(String url, File target, boolean resume, AjaxCallback<File> cb) {
		if (!resume) {
			target.delete();
		}
		return download(url, target, cb);
	}
}
