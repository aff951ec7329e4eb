/*
 * Pairs a package name with a version code, and toString joins the two with a comma.
 */
package com.lanbenor.findapp.bean.main;

public class ShareUrlListItem {

	public String package_name ;
	public int version_code ;

	/**
	 * Leaves package_name null and version_code 0, so toString then gives "null,0".
	 */
	public ShareUrlListItem () {
		;
	}

	public ShareUrlListItem ( String package_name , int version_code ) {
		this.package_name = package_name ;
		this.version_code = version_code ;
	}

	@Override
	public String toString () {
		return package_name + "," + version_code ;
	}
}
