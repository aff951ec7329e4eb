/*
 * Shows one user's profile and, when the shown user is the logged-in member, lets them edit it.
 * The user comes from the "userId" extra or else GlobalConstants.MemberId. initData first draws
 * any cached response and then fetches fresh data, and showUserInfo fills the views and keeps
 * mUserInfo for the click handlers. A new avatar comes from the camera or album, goes through crop
 * and getImageToView, then modifyUserIcon uploads it as PNG and modifyUserAvatar saves the
 * returned URL. That posts a sticky UpdateUserInfoEvent, which onEventMainThread answers by
 * fetching again. Logout calls exitLogin, which registers a fresh default account, replaces the
 * global ids and token, and brings MainActivity back to the top.
 */
package com.lanbenor.findapp.view.user;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.RegisterResultResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.UploadImageResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserDetailResponse;
import com.lanbenor.findapp.bean.prot30.UserDetailInfo;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.login.LoginActivity;
import com.lanbenor.findapp.view.main.ErrorDisplay;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.util.SystemInfoUtil;
import com.lanbenor.framework.widget.SlidingLayer;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserInfoActivity extends SherlockFragmentActivity {
    /**
     * Tag for every Log call in this activity.
     */
    private static final String TAG = TagUtil.getTag(UserInfoActivity.class);

    /**
     * Whose profile is shown. Each check against GlobalConstants.MemberId decides between the
     * own-profile and other-user layouts, and exitLogin overwrites it with the new account id.
     */
    public String userId;

    /**
     * Detail from the last cached or network reply. It stays null until the first one arrives, and
     * the name, signature, email and phone handlers return early while it is null.
     */
    UserDetailInfo mUserInfo;

    private AQuery aq;

    /**
     * These request codes tag startActivityForResult calls so onActivityResult can dispatch on
     * them. Crop results and album picks share RESULT_REQUEST_CODE.
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;
    private static final int LOGIN_REQUEST_CODE = 3;
    /**
     * The camera writes to this file in the external storage root when started from the bottom
     * menu. onActivityResult decodes it when the camera returns neither a URI nor a "data" bitmap.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";

    /**
     * Gate for the date listener, set only by the dialog's positive button so that only an
     * explicit confirm sends a birthday.
     */
    private boolean DateSetOk = false;

    /**
     * Bottom menu for choosing the avatar source, opened from the head row on the own profile.
     */
    public SlidingLayer slidingView;

    /**
     * Set to true when a newly picked picture is placed in the head view, and set back to false
     * when an upload returns a URL.
     */
    private boolean bIconBeChanged;

    /**
     * Upload in progress, if any. modifyUserIcon checks getFinished on it so only one upload runs
     * at a time.
     */
    BaseProtocol<UploadImageResponse> requestUploadUserPhoto;

    /**
     * Built once in initData and executed again by onEventMainThread, so it must exist before any
     * event is delivered.
     */
    BaseProtocol<UserDetailResponse> requestUserInfo;

    BaseProtocol<SimpleResponse> requestModifyUserInfo;

    /**
     * Image options reused for every avatar load. showUserInfo sets preset to the bitmap already
     * shown so the old picture stays visible while the new one loads.
     */
    private ImageOptions picOptions;

    /**
     * The action bar home arrow closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_layout);
        // aq must exist before initDisplay and initData, which both bind views and run requests
        // through it.
        aq = new AQuery(this);
        picOptions = BitmapUtil.getLoadImageOptionsEx(0, 0, false);

        // With no extra, the screen shows the logged-in member's own profile.
        userId = getIntent().getStringExtra("userId");
        if (userId == null) {
            userId = GlobalConstants.MemberId;
        }

        // Order matters here. initDisplay reads userId, initData creates requestUserInfo, and
        // registerSticky comes last because registering can deliver a stored sticky
        // UpdateUserInfoEvent straight away, and that handler executes requestUserInfo.
        initDisplay();
        initData();
        bIconBeChanged = false;

        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters so events posted after the screen is gone, such as the sticky avatar event,
        // are not delivered to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDisplay() {

        String actionbarTitle = "我的个人信息";
        // The title differs for the own profile and for another user's.
        if (!userId.equals(GlobalConstants.MemberId)) {
            actionbarTitle = "Ta的个人信息";
        }
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, actionbarTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq.id(R.id.userinfo_pic_left).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button starts the camera with no output file, so the result comes back as a
                // URI or a "data" thumbnail, or falls through to the stored file in
                // onActivityResult.
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
            }
        });

        aq.id(R.id.userinfo_pic_right).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotoFromAlbum();
            }
        });

        // The own-profile checks below attach edit handlers only for the logged-in member. For
        // other users the matching arrow is hidden and no handler is set.
        if (userId.equals(GlobalConstants.MemberId)) {
            aq.id(R.id.userinfo_birthday_layout).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateDialog();
                }
            });
        } else {
            aq.id(R.id.userinfo_birthday_arrow).invisible();
        }

        aq.id(R.id.userinfo_logout_button).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored registration before exitLogin registers and saves a new one
                // under the same key.
                SharedPreferencesUtil.getSharedPreferencesEditor("v3_Register").remove("v3_Register").commit();
                exitLogin();
            }
        });

        aq.id(R.id.userinfo_back).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InitActivity.exit(UserInfoActivity.this);
            }
        });

        aq.id(R.id.userinfo_switch).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // LoginActivity is started for a result. onActivityResult finishes this screen
                // when it returns RESULT_SUCCESS.
                Intent intent = new Intent(aq.getContext(), LoginActivity.class);
                ((Activity) aq.getContext()).startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        });

        slidingView = (SlidingLayer) findViewById(R.id.userinfo_bottom_menu);
        // Sliding by touch is off, so the menu moves only through the openLayer and closeLayer
        // calls.
        slidingView.setSlidingEnabled(false);
        aq.id(R.id.userinfo_bottom_photo).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Without external storage the camera is not started at all, because the output
                // file path depends on that storage.
                if (SystemInfoUtil.isExternalStorageAvailable()) {
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(SystemInfoUtil.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
                    startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                } else {
                    CommonUtil.toast(0, "请插入SD卡");
                }

                // The menu closes whether or not the camera started.
                slidingView.closeLayer(true);
            }
        });

        aq.id(R.id.userinfo_bottom_pic).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getPhotoFromAlbum();
                slidingView.closeLayer(true);
            }
        });

        aq.id(R.id.userinfo_bottom_back).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                slidingView.closeLayer(true);
            }
        });
        if (userId.equals(GlobalConstants.MemberId)) {
            aq.id(R.id.userinfo_sex_layout).clicked(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    showSexDialog();

                }
            });
        } else {
            aq.id(R.id.userinfo_sex_arrow).invisible();
        }
        if (userId.equals(GlobalConstants.MemberId)) {
            aq.id(R.id.userinfo_name_layout).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mUserInfo is null until the first reply arrives, so taps before then do
                    // nothing.
                    if (mUserInfo == null) {
                        return;
                    }
                    Intent intent = new Intent(v.getContext(), ModifyActivity.class);
                    intent.putExtra("title", "修改昵称");
                    intent.putExtra("content", mUserInfo.nickName);
                    startActivity(intent);
                }
            });
        } else {
            aq.id(R.id.userinfo_name_arrow).invisible();
        }

        if (userId.equals(GlobalConstants.MemberId)) {
            aq.id(R.id.userinfo_sign_layout).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUserInfo == null) {
                        return;
                    }
                    Intent intent = new Intent(v.getContext(), ModifyActivity.class);
                    intent.putExtra("title", "修改签名");
                    // An empty signature sends no "content" extra, so ModifyActivity opens blank
                    // rather than with the placeholder text.
                    if (!TextUtils.isEmpty(mUserInfo.signature)) {
                        intent.putExtra("content", mUserInfo.signature);
                    }
                    startActivity(intent);
                }
            });
        } else {
            aq.id(R.id.userinfo_sign_arrow).invisible();
        }

        aq.id(R.id.userinfo_email_layout).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mUserInfo == null) {
                    return;
                }
                // The title depends on whether an email is known. A non-null but empty email takes
                // the modify branch, because only null is tested here.
                if (mUserInfo.email != null) {
                    Intent intent = new Intent(v.getContext(), ModifyActivity.class);
                    intent.putExtra("title", "修改绑定邮箱");
                    intent.putExtra("content", mUserInfo.email);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(v.getContext(), ModifyActivity.class);
                    intent.putExtra("title", "绑定邮箱");
                    startActivity(intent);
                }
            }
        });
        aq.id(R.id.userinfo_people_phone_layout).clicked(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mUserInfo == null) {
                    return;
                }
                // Same title choice as the email row, applied to the phone number.
                if (mUserInfo.phone != null) {
                    Intent intent = new Intent(v.getContext(), ModifyActivity.class);
                    intent.putExtra("title", "修改绑定手机号");
                    intent.putExtra("content", mUserInfo.phone);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(v.getContext(), ModifyActivity.class);
                    intent.putExtra("title", "绑定手机");
                    startActivity(intent);
                }
            }
        });

        if (userId.equals(GlobalConstants.MemberId)) {
            aq.id(R.id.userinfo_baseinfo_head_layout).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The head row opens the bottom menu, whose buttons start the camera or album.
                    slidingView.openLayer(true);
                }
            });
        } else {
            aq.id(R.id.userinfo_arrow).invisible();
        }

        if (!userId.equals(GlobalConstants.MemberId)) {
            // For other users the personal-info block and the logout button are removed from the
            // layout entirely.
            aq.id(R.id.userinfo_peopleinfo_layout).gone();
            aq.id(R.id.userinfo_logout_button).gone();
        }


    }

    private void initData() {
        requestUserInfo = YidumiServerApi.getUserInfo(userId);
        requestUserInfo.callback(new AjaxCallback<UserDetailResponse>() {

            @Override
            public void callback(String url, UserDetailResponse result, AjaxStatus status) {
                // A non-200 status shows an error, but a result that still came back is drawn
                // anyway.
                if (status.getCode() != 200) {
                    ErrorDisplay.errorDiapaly(status, aq);
                }
                if (result != null && result.data != null) {
                    showUserInfo(result.data);
                }
            }
        });
        // The cached response is drawn at once so the screen fills before the network reply.
        // execute then fetches, and its callback draws again over it.
        final UserDetailResponse cacheResult = requestUserInfo.getCacheResult(0L);
        if (cacheResult != null && cacheResult.data != null) {
            showUserInfo(cacheResult.data);
        }
        requestUserInfo.execute(aq, -1L);
    }

    private void modifyUserIcon() {
        // Starts a new upload only when none exists or the previous one has finished. Otherwise
        // the call does nothing.
        if (requestUploadUserPhoto == null || requestUploadUserPhoto.getFinished()) {

            ImageView imageView = aq.id(R.id.userinfo_head_pic).getImageView();
            // Reads the bitmap that getImageToView just placed in the head view, not the file on
            // disk.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes as PNG in memory. The stream and baos.size() give the upload its body and
            // byte length.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());

            requestUploadUserPhoto = YidumiServerApi.uploadImage(inputStream, baos.size(), "image/png");
            requestUploadUserPhoto.callback(new AjaxCallback<UploadImageResponse>() {

                @Override
                public void callback(String url, UploadImageResponse result, AjaxStatus status) {
                    if (AQUtility.isDebug()) {
                        Log.i(TAG,
                                "uploadUserPhoto return from " + status.getSource() + ".\n"
                                        + new Gson().toJson(result));
                    }
                    if (status.getCode() != 200) {
                        ErrorDisplay.errorDiapaly(status, aq);
                    }

                    // Without a URL in the reply the user sees a failure toast and the account
                    // keeps its old avatar. With one, the URL is saved to the profile.
                    if (result == null || result.data == null) {
                        CommonUtil.toast(0, "修改头像失败！");

                    } else {
                        bIconBeChanged = false;
                        modifyUserAvatar(result.data.url);
                    }
                }

            }).execute(new AQuery(AQUtility.getContext()));
        }

    }

    private void showUserInfo(UserDetailInfo result) {
        // Runs for both the cached and the network result, so every view set below may be written
        // twice and mUserInfo ends up holding the later one.
        mUserInfo = result;

        // The cert-info block is shown only for type 3.
        if (result.type == 3) {
            aq.id(R.id.userinfo_certinfo_layout).visible();
        } else {
            aq.id(R.id.userinfo_certinfo_layout).gone();
        }

        aq.id(R.id.userinfo_name_edit).text(result.nickName);
        if (!TextUtils.isEmpty(result.signature)) {
            aq.id(R.id.userinfo_sign_edit).text(result.signature);
        } else {
            // With an empty signature the field shows a prompt in place of text.
            aq.id(R.id.userinfo_sign_edit).text("请输入签名");
        }
        aq.id(R.id.userinfo_people_name).text(result.name);

        // The phone and email rows change only when a value exists. Otherwise they keep their
        // layout defaults, and email shows a "bound" label rather than the address.
        if (!TextUtils.isEmpty(result.phone)) {
            aq.id(R.id.userinfo_people_phone).textColor(Color.parseColor("#3f3f3f"));
            aq.id(R.id.userinfo_people_phone).text(result.phone);
        }

        if (!TextUtils.isEmpty(result.email)) {
            aq.id(R.id.userinfo_email_name).textColor(Color.parseColor("#3f3f3f"));
            aq.id(R.id.userinfo_email_name).text("已绑定");

        }

        if (TextUtils.isEmpty(result.birth)) {
            aq.id(R.id.userinfo_birthday).invisible();

        } else {
            // A birth date without dashes is read as eight digits. The insert at 6 comes before
            // the insert at 4 so the first one does not shift the second position: "19900115"
            // becomes "199001-15" and then "1990-01-15". The value needs at least six characters.
            if (result.birth.indexOf("-") == -1) {
                aq.id(R.id.userinfo_birthday).visible();
                StringBuilder sb = new StringBuilder(result.birth);
                sb.insert(6, '-').insert(4, '-');
                aq.id(R.id.userinfo_birthday).text(sb.toString());
            } else {
                aq.id(R.id.userinfo_birthday).visible();
                aq.id(R.id.userinfo_birthday).text(result.birth);
            }

        }

        RadioGroup radioGroup = (RadioGroup) aq.id(R.id.userinfo_sex).getView();
        // Gender 2 checks the female button and writes the female label. Any other value,
        // including 0, shows male.
        if (result.gender == 2) {
            radioGroup.check(R.id.userinfo_sex_female);
        } else {
            radioGroup.check(R.id.userinfo_sex_male);
        }

        if (result.gender == 2) {
            aq.id(R.id.userinfo_sex_edit).text("女");
        } else {
            aq.id(R.id.userinfo_sex_edit).text("男");
        }

        String pic_url = YidumiServerApi.getImageUrl(result.avatar);
        // A null or blank image URL shows the default icon instead of loading.
        if (pic_url == null || pic_url.trim().equals("")) {
            aq.id(R.id.userinfo_head_pic).image(R.drawable.function_icon_default);
        } else {
            ImageView imageView = aq.id(R.id.userinfo_head_pic).getImageView();
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                // The current picture becomes the placeholder while the new URL loads. fallback 0
                // is passed to loadImageEx.
                picOptions.preset = bitmap;
            }

            picOptions.fallback = 0;
            BitmapUtil.loadImageEx(aq.id(R.id.userinfo_head_pic), pic_url, picOptions);
        }

        // For type 3 the name, birthday and sex rows are locked: arrows are hidden and the rows
        // made unclickable, overriding the handlers set in initDisplay.
        if (result.type == 3) {
            aq.id(R.id.userinfo_certinfo_layout).visible();
            aq.id(R.id.userinfo_name_edit_hot).visible();
            aq.id(R.id.userinfo_name_arrow).invisible();
            aq.id(R.id.userinfo_name_layout).clickable(false);
            aq.id(R.id.userinfo_birthday_arrow).invisible();
            aq.id(R.id.userinfo_birthday_layout).clickable(false);
            aq.id(R.id.userinfo_sex_arrow).invisible();
            aq.id(R.id.userinfo_sex_layout).clickable(false);

        }

    }

    private void showDateDialog() {
        // The dialog starts on the birthday shown on screen. If that text does not parse as
        // yyyy-MM-dd, for example when it is empty, the catch leaves the calendar on today.
        String text = aq.id(R.id.userinfo_birthday).getText().toString();

        final Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date date = df.parse(text);
            calendar.setTime(date);
        } catch (Exception e) {
            Log.i(TAG, "日期格式错误");
        }

        // The flag is reset each time the dialog opens, so a confirm from an earlier dialog cannot
        // let a later dismissal through.
        DateSetOk = false;
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker dp, int year, int month, int day) {

                if (DateSetOk) { // 防止dialog关闭时产生残留事件
                    Calendar mycalendar = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // DatePicker months and Calendar.set months both start at 0, so no adjustment
                    // is needed. For example, 1990, 0, 15 is shown as "1990-01-15".
                    mycalendar.set(year, month, day);
                    String text = df.format(mycalendar.getTime());

                    aq.id(R.id.userinfo_birthday).text(text);
                    aq.id(R.id.userinfo_birthday).visible();
                    // Dashes are stripped so the server receives yyyyMMdd, such as "19900115".
                    // That is the dashless form showUserInfo turns back into a dashed date.
                    if (text.indexOf("-") != -1) {
                        text = text.replaceAll("-", "");
                    }
                    // Only the birthday is sent, with gender passed as null.
                    modifyUserInfo(text, null);
                }
            }
        };

        final DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i(TAG, "DatePickerDialog onCancel");
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "DatePickerDialog onDismiss");
            }
        });

        // Replaces the default positive button. It sets the gate and then calls the listener
        // itself with the picker's current values.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                DateSetOk = true;
                DatePicker datePicker = dialog.getDatePicker();
                dateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for every request code. super.onActivityResult still runs
        // in all cases.
        if (resultCode != RESULT_CANCELED) {

            switch (requestCode) {
            case LOGIN_REQUEST_CODE:
                if (resultCode == LoginActivity.RESULT_SUCCESS) {
                    // Leaves this screen after a successful login through the switch button.
                    finish();
                }
                break;

            case IMAGE_REQUEST_CODE:
                break;

            // The photo is looked for in order: the returned URI, then the "data" extra bitmap,
            // then the file written to external storage.
            case CAMERA_REQUEST_CODE:
                Uri uriImageData = null;
                if (data != null && data.getData() != null) {
                	uriImageData = data.getData();
				} else {
						Bitmap bitmap = null;
						if (data != null && data.getExtras() != null) {
							bitmap = (Bitmap) data.getExtras().get("data");
							if (bitmap != null) {
								Log.d(TAG, "camera return bitmap "+bitmap.getWidth()+"x"+bitmap.getHeight());
							}
						}
						
						// Decodes in two passes. The bounds-only pass reads the size, and the
						// sample size is the integer ratio to the screen width: 3264 / 1080 gives
						// 3. Images no wider than the screen decode at full size.
						if (bitmap == null && SystemInfoUtil.isExternalStorageAvailable()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(new File(
									SystemInfoUtil.getExternalStorageDirectory(),
									IMAGE_FILE_NAME).getPath(),options);
							if (options.outWidth > SystemInfoUtil.getWidth()) {
								options.inSampleSize = options.outWidth / SystemInfoUtil.getWidth();
							}
							options.inJustDecodeBounds = false;
	
							bitmap = BitmapFactory.decodeFile(new File(
									SystemInfoUtil.getExternalStorageDirectory(),
									IMAGE_FILE_NAME).getPath(),options);
						}
						if (bitmap !=null) {
							// The bitmap is saved to MediaStore so the crop step has a content URI
							// to work on. A null return leaves uriImageData null, which leads to
							// the toast below.
							String insertedUrl = MediaStore.Images.Media.insertImage(
									getContentResolver(),bitmap, null, null);
							if (insertedUrl != null) {
								uriImageData = Uri.parse(insertedUrl);
							}
						}
						
				}

				if (uriImageData != null) {
					startPhotoZoom(uriImageData);
				} else {
					Toast.makeText(aq.getContext(), "无法处理照片！", Toast.LENGTH_LONG).show();
				}

                break;

            case RESULT_REQUEST_CODE:

                // getImageToView may upload at once. The flag is set after it returns, which is
                // before the upload callback clears it.
                if (data != null) {
                    getImageToView(data);
                    bIconBeChanged = true;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startPhotoZoom(Uri uri) {

        // A square 1:1 crop at 320x320 with return-data returns the bitmap in the "data" extra.
        // The result arrives under RESULT_REQUEST_CODE.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);

        intent.putExtra("return-data", true);

        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    public void getPhotoFromAlbum() {
        // Picks from the album with the same crop extras. The picker may return a bitmap extra or
        // only a URI, and getImageToView handles both.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

        intent.setType("image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);

        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * Handles either a "data" bitmap or a content URI. Anything larger than 320 in either
     * dimension is saved to MediaStore, recycled and sent to crop again, returning before any
     * upload: 640x480 is cropped again, while 320x320 is shown and uploaded.
     */
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null && extras.getParcelable("data") != null) {
            Bitmap photo = extras.getParcelable("data");
            photo.getWidth();
            photo.getHeight();
            if (photo.getWidth() > 320 || photo.getHeight() > 320) {

                // recycle comes after insertImage, which must still read the bitmap.
                Uri u = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null));
                photo.recycle();

                // oversized images are cropped again before upload
                startPhotoZoom(u);
                return;
            } else {
                Drawable drawable = new BitmapDrawable(photo);
                aq.id(R.id.userinfo_head_pic).image(drawable);
            }

        } else if (data.getData() != null) {
            Bitmap photo = null;
            try {
                // Loads the full picture from the URI. A failed read returns without showing or
                // uploading anything.
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            if (photo != null) {
                photo.getWidth();
                photo.getHeight();
                if (photo.getWidth() > 320 || photo.getHeight() > 320) {

                    Uri u = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null));
                    photo.recycle();

                    startPhotoZoom(u);
                    return;
                } else {
                    Drawable drawable = new BitmapDrawable(photo);
                    aq.id(R.id.userinfo_head_pic).image(drawable);
                    bIconBeChanged = true;
                }

            }

        }

        // Runs on every path that does not return early, including when neither source gave a
        // bitmap. In that case it uploads whatever the head view already shows.
        modifyUserIcon();
    }

    /**
     * Runs for the sticky event from modifyUserAvatar and for the plain event from exitLogin. On
     * the own profile it re-points the request at the current MemberId, so after exitLogin swaps
     * accounts the screen reloads the new account's data.
     */
    public void onEventMainThread(UpdateUserInfoEvent event) {

        if(!TextUtils.isEmpty(GlobalConstants.MemberId) && GlobalConstants.MemberId.equals(userId)) {
            requestUserInfo.params("_user", GlobalConstants.MemberId);
        }

        // Fetches again with the same -1L as initData. The callback from initData then redraws
        // through showUserInfo.
        requestUserInfo.execute(aq,-1L);
    }

    private void showSexDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.app_icon);
        builder.setTitle("请选择性别");

        String sex_type = aq.id(R.id.userinfo_sex_edit).getText().toString();
        // Index 0 is the default, and the female label selects index 1, matching the order of
        // R.array.sex_type.
        int sex_index = 0;
        if ("女".equals(sex_type)) {
            sex_index = 1;
        }

        builder.setSingleChoiceItems(R.array.sex_type, sex_index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item only rewrites the label. Nothing is sent until the user
                // confirms.
                String sex = getResources()
                        .getStringArray(R.array.sex_type)[which];
                aq.id(R.id.userinfo_sex_edit).text(sex);
            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String sex = aq.id(R.id.userinfo_sex_edit).getText().toString();
                // The female label sends false and any other label sends true, with the birthday
                // passed as null.
                if ("女".equals(sex)) {
                    modifyUserInfo(null, false);
                } else {
                    modifyUserInfo(null, true);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void modifyUserInfo(String birth, Boolean gender) {

        // Only birth or gender is non-null here, so each call changes just one field.
        BaseProtocol<SimpleResponse> requestModifyUserInfo = YidumiServerApi.modifyUserInfo(null, null, birth, gender, null, null, null);
        if (null != requestModifyUserInfo) {
            requestModifyUserInfo.callback(new AjaxCallback<SimpleResponse>() {
                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {
                    // Without a reply the user sees a network hint. Otherwise the server's status
                    // text is shown.
                    if (result == null) {
                        CommonUtil.toast(0, "请检查网络，稍后重试");
                    } else {
                        CommonUtil.toast(0, result.status);
                    }
                }
            });
            requestModifyUserInfo.execute(aq);
        }
    }

    private void modifyUserAvatar(final String avatar) {

        // Only the avatar URL is sent.
        BaseProtocol<SimpleResponse> requestModifyUserInfo = YidumiServerApi.modifyUserInfo(null, null, null, null, null, null, avatar);
        if (null != requestModifyUserInfo) {
            requestModifyUserInfo.callback(new AjaxCallback<SimpleResponse>() {
                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {
                    if (result == null) {
                        CommonUtil.toast(0, "请检查网络，稍后重试");
                    } else {
                        // A sticky post makes this screen refetch and is also delivered to any
                        // screen that registers with registerSticky later.
                        EventBus.getDefault().postSticky(new UpdateUserInfoEvent(null));
                        CommonUtil.toast(0, "修改头像成功！");
                    }
                }
            });
            requestModifyUserInfo.execute(aq);
        }
    }

    private void exitLogin() {
        String cid = "";
        String click_id = "";
        String from = "";
        String loginId = "";

        // Registers with type 0 and empty identifiers. The account returned becomes the new
        // default member.
        BaseProtocol<RegisterResultResponse> requestAccount = YidumiServerApi.register(0, cid, click_id, from, loginId);
        requestAccount.callback(new AjaxCallback<RegisterResultResponse>() {

            @Override
            public void callback(String url, RegisterResultResponse result, AjaxStatus status) {
                Log.i(TAG, "url:" + url + "\n");
                Log.i(TAG, "status:" + status.getCode() + "\n");

                // A non-200 status shows a toast, but a result that came back is still applied
                // below.
                if (status.getCode() != 200) {
                    CommonUtil.toast(0, "网络错误");
                }

                if (AQUtility.isDebug()) {
                    Log.i(TAG,
                            "emailRegister() return from " + status.getSource() + ".\n"
                                    + new Gson().toJson(result));
                }

                if (result != null && result.data != null) {
                    // Replaces the global registration, member id and token, and this screen's
                    // userId, with the new account's. The account is then saved under the key the
                    // logout button removed.
                    GlobalConstants.register = result.data;
                    GlobalConstants.MemberId = result.data.id;
                    userId = result.data.id;
                    GlobalConstants.register.isDefaultUser = true;
                    GlobalConstants.device_token = result.data.token;

                    CoverActivity.getMyFav();
                    StatUtil.changeUser();
                    SharedPreferencesUtil.setString("v3_Register", "v3_Register",
                            new Gson().toJson(GlobalConstants.register));

                    // A plain, non-sticky post that reaches subscribers registered now, including
                    // this screen, which then reloads for the new id.
                    EventBus.getDefault().post(new UpdateUserInfoEvent(GlobalConstants.register));
                    ActivityManager am = (ActivityManager) AQUtility.getContext().getSystemService(Context.ACTIVITY_SERVICE);

                    // getRunningTasks(1) returns at most one task, so the loop only logs that one
                    // entry.
                    List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size() && i < 10; i++) {
                            Log.i(TAG, "numActivities:" + list.get(i).numActivities + " "
                                    + list.get(i).topActivity);
                        }
                    }
                    Intent intent = new Intent(UserInfoActivity.this, MainActivity.class);
                    intent.putExtra("exit_login", true);
                    // CLEAR_TOP closes the activities above an existing MainActivity in the task,
                    // which removes this screen when MainActivity sits below it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        requestAccount.execute(aq);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatUtil.onPause and StatUtil.onResume are called in pairs across the lifecycle.
        StatUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatUtil.onResume(this);
    }
}
