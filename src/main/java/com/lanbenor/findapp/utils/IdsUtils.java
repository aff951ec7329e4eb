/*
 * Keeps most-recent-first lists of string ids for subscribed users, subscribed tags and favourite
 * articles, products and subjects. Each list is stored in shared preferences as one comma-joined
 * string, capped at MAX entries. An instance loads its list once in the constructor and writes the
 * whole list back after every addHead or remove. The static helpers map a key to one lazily
 * created instance cached in a static field. That key is used as both the preferences file name
 * and the entry key.
 */
package com.lanbenor.findapp.utils;

import android.text.TextUtils;

import com.lanbenor.framework.util.SharedPreferencesUtil;

import java.util.Iterator;
import java.util.LinkedList;

public class IdsUtils {
	/**
	 * MAX limits both loading and saving. Stored strings keep only their first 100 ids on load,
	 * and only the first 100 are written on save. The in-memory list can still grow past 100 until
	 * the next reload.
	 */
	public static final int MAX = 100;
	private static final String KEY_SCRIBE_USER_IDS = "scribeUserIds";
	private static final String KEY_SCRIBE_TAG_IDS = "scribeTagIds";
	private final static String KEY_MY_FAV_ARTICLE_IDS = "myFavArticleIds";
	private final static String KEY_MY_FAV_PRODUCT_IDS = "myFavProductIds";
	private final static String KEY_MY_FAV_SUBJECT_IDS = "myFavSubjectIds";
	private String mPrefsKey;
	private String mPrefsFileName;
	/**
	 * Cached per-key instances. Each stays null until getIdsUtils first creates it.
	 */
	public static IdsUtils scribeUserIds,scribeTagIds,myFavArticleIds,myFavProductIds,myFavSubjectIds;
	private LinkedList<String> idLst;
	public IdsUtils(String prefsFileName,String prefsKey){
		mPrefsFileName = prefsFileName;
		mPrefsKey = prefsKey;
		
		
		init();
		
	}

	private void init() {
		if (idLst == null) {
			idLst = new LinkedList<String>();
		}
		// Falls back to "" when nothing is stored, which leaves the list empty.
		String ids = SharedPreferencesUtil.getString(mPrefsFileName, mPrefsKey, ""); 

		if (!TextUtils.isEmpty(ids)) {
			// Splits on commas, so an id that itself contains a comma would reload as two ids.
			String[] arr = ids.split(",");
			for (int i = 0; i < arr.length && i < MAX; i++) {
				try {
					idLst.addLast(arr[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the position found with equals, or -1 when the id is absent. For example, with
	 * [a,b,c], find("c") gives 2.
	 */
	public int find(String id) {
		if (idLst == null)
			init();		
		if (idLst.size() == 0)
			return -1;
		int index = -1;
		index = idLst.indexOf(id);
		return index;
	}

	public void addHead(String id) {
		addHead(id, find(id));
	}	
	
	/**
	 * idx is expected to be find(id)'s result. 0 means the id is already first, so nothing changes
	 * and nothing is saved. A positive idx moves the id to the front: [a,b,c] with "c" at 2
	 * becomes [c,a,b]. -1 simply prepends the id.
	 */
	public void addHead(String id, int idx) {

		if (idx == 0)
			return;

		if (idLst == null)
			init();

		if (idx > 0) {
			idLst.remove(idx);
		}

		idLst.addFirst(id);
		save2SharePref();
		
	}
	
	public void remove(String id) {
		remove(id, find(id));
	}	
	
	/**
	 * A negative idx, meaning the id is absent, returns without touching preferences. Otherwise
	 * the entry at idx is removed and the list is saved.
	 */
	public void remove(String id, int idx) {

		if (idx < 0)
			return;

		if (idLst == null)
			init();

		if (idx >= 0) {
			idLst.remove(idx);
		}
		save2SharePref();
		
	}

	/**
	 * Writes the list as "c,a,b", with commas only between ids, and stops after MAX entries.
	 */
	private void save2SharePref(){
		int j = 0;
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = idLst.iterator();
		while (it.hasNext()) {
			if (j > 0) {
				sb.append(',');
			}
			String id = it.next();
			sb.append(id);
			j++;
			if (j >= MAX) {
				break;
			}
		}
		String ids = sb.toString();
		SharedPreferencesUtil.setString(mPrefsFileName, mPrefsKey, ids); 
		
	}
	public void clear(){
		if (idLst == null) {
			idLst = new LinkedList<String>();
		}
		idLst.clear();
		// Clears the whole preferences file, not just this key. The static helpers give each list
		// its own file, so only that list is wiped.
		SharedPreferencesUtil.getSharedPreferencesEditor(mPrefsFileName).clear().commit();
	}
	
	/**
	 * A key outside the five known ones gets a new, uncached instance on every call. That instance
	 * rereads preferences each time.
	 */
	private static IdsUtils getIdsUtils(String prefsKey){
		IdsUtils ids = null;
		if(KEY_SCRIBE_USER_IDS.equals(prefsKey)){
			ids = scribeUserIds;
		}else if(KEY_SCRIBE_TAG_IDS.equals(prefsKey)){
			ids = scribeTagIds;
		}else if(KEY_MY_FAV_ARTICLE_IDS.equals(prefsKey)){
			ids = myFavArticleIds;
		}else if(KEY_MY_FAV_PRODUCT_IDS.equals(prefsKey)){
			ids = myFavProductIds;
		}else if(KEY_MY_FAV_SUBJECT_IDS.equals(prefsKey)){
			ids = myFavSubjectIds;
		}
		if(ids==null){
			ids = new IdsUtils(prefsKey,prefsKey);
			if(KEY_SCRIBE_USER_IDS.equals(prefsKey)){
				scribeUserIds =ids;
			}else if(KEY_SCRIBE_TAG_IDS.equals(prefsKey)){
				scribeTagIds = ids;
			}else if(KEY_MY_FAV_ARTICLE_IDS.equals(prefsKey)){
				myFavArticleIds = ids;
			}else if(KEY_MY_FAV_PRODUCT_IDS.equals(prefsKey)){
				myFavProductIds = ids;
			}else if(KEY_MY_FAV_SUBJECT_IDS.equals(prefsKey)){
				myFavSubjectIds = ids;
			}
			
		}
		return ids;
	} 

	public static boolean search(String prefsKey,String id){
		IdsUtils ids = getIdsUtils(prefsKey);
		int index = ids.find(id);
		return index>=0;
	}
	public static void add(String prefsKey,String id){
		IdsUtils ids = getIdsUtils(prefsKey);
		ids.addHead(id);
	}
	public static void remove(String prefsKey,String id){
		IdsUtils ids = getIdsUtils(prefsKey);
		ids.remove(id);
	}

	public static boolean isScribeUser(String memberId){
		return search(KEY_SCRIBE_USER_IDS,memberId);
	}
	public static void addScribeUser(String memberId){
		add(KEY_SCRIBE_USER_IDS,memberId);
	}
	public static void removeScribeUser(String memberId){
		remove(KEY_SCRIBE_USER_IDS,memberId);
	}
	public static void initScribeUser(String... memberIds){
		IdsUtils ids = getIdsUtils(KEY_SCRIBE_USER_IDS);
		initIds(ids,memberIds);
	}
	
	public static boolean isScribeTag(String tagId){
		return search(KEY_SCRIBE_TAG_IDS,tagId);
	}
	public static void addScribeTag(String tagId){
		add(KEY_SCRIBE_TAG_IDS,tagId);
	}
	public static void removeScribeTag(String tagId){
		remove(KEY_SCRIBE_TAG_IDS,tagId);
	}
	public static void initScribeTag(String... tagIds){
		IdsUtils ids = getIdsUtils(KEY_SCRIBE_TAG_IDS);
		initIds(ids,tagIds);
	}
	
	public static boolean isMyFavArtile(String articleId){
		return search(KEY_MY_FAV_ARTICLE_IDS,articleId);
	}
	public static void addMyFavArtile(String articleId){
		add(KEY_MY_FAV_ARTICLE_IDS,articleId);
	}
	public static void removeMyFavArtile(String articleId){
		remove(KEY_MY_FAV_ARTICLE_IDS,articleId);
	}
	public static void initMyFavArtile(String... articleIds){
		IdsUtils ids = getIdsUtils(KEY_MY_FAV_ARTICLE_IDS);
		initIds(ids,articleIds);
	}
	
	public static boolean isMyFavProduct(String productId){
		return search(KEY_MY_FAV_PRODUCT_IDS,productId);
	}
	public static void removeMyFavProduct(String productId){
		remove(KEY_MY_FAV_PRODUCT_IDS,productId);
	}
	public static void addMyFavProduct(String productId){
		add(KEY_MY_FAV_PRODUCT_IDS,productId);
	}
	public static void initMyFavProduct(String... productId){
		IdsUtils ids = getIdsUtils(KEY_MY_FAV_PRODUCT_IDS);
		initIds(ids,productId);
	}
	
	public static boolean isMyFavSubject(String subjectId){
		return search(KEY_MY_FAV_SUBJECT_IDS,subjectId);
	}
	
	public static void addMyFavSubject(String subjectId){
		add(KEY_MY_FAV_SUBJECT_IDS,subjectId);
	}
	
	public static void removeMyFavSubject(String subjectId){
		remove(KEY_MY_FAV_SUBJECT_IDS,subjectId);
	}
	
	public static void initMyFavSubject(String... subjectIds){
		IdsUtils ids = getIdsUtils(KEY_MY_FAV_SUBJECT_IDS);
		initIds(ids,subjectIds);
	}

	/**
	 * Wipes the list in memory and in storage, then adds each id to the head. So ("x","y","z")
	 * ends as [z,y,x], and a repeated id is moved rather than duplicated. A null or empty array
	 * leaves the list empty.
	 */
	private static void initIds(IdsUtils ids,String... itemIds){
		ids.clear();
		if(itemIds!=null&&itemIds.length>0){
			for(String id:itemIds){
				ids.addHead(id);
			}			
		}
	}
	
}
