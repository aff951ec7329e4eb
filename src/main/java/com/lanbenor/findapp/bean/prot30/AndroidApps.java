/*
 * Serializable app record that ORMLite maps to a table through its @DatabaseField annotations. The
 * download URL is the table id, while id carries a unique index. equals compares only id. The
 * fields date and isSelect have no annotation, so they are not persisted.
 */
package com.lanbenor.findapp.bean.prot30;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

//商品关联应用
public class AndroidApps implements Serializable {

	/**
	 * As the primary key, the download URL cannot repeat across rows, and it is stored in column
	 * download_url.
	 */
	@DatabaseField(id = true, columnName = "download_url")
	public String apkUrl;
	@DatabaseField
	public String desc;
	@DatabaseField
	public String icon;
	@DatabaseField(uniqueIndex = true)
	public String id;
	@DatabaseField
	public String name;
	@DatabaseField
	public long size;
	@DatabaseField
	public int cat;
	@DatabaseField(columnName = "package_name")
	public String packageName;
	@DatabaseField
	public boolean finished;
	/**
	 * Has no annotation, so ORMLite neither stores nor loads it.
	 */
	public Date date;
	
	@DatabaseField(columnName = "security_level")
	public int securityLevel ;
	
	public boolean isSelect ;

	@Override
	public boolean equals ( Object o ) {
		if ( o != null && o instanceof AndroidApps ) {
			return ( ( ( AndroidApps ) o ).id != null && ( ( AndroidApps ) o ).id.equals ( id ) ) ;
		}
		else {
			return false ;
		}
	}
}
