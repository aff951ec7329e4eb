/*
 * Pairs inherited status and code with an UploadImageResult data payload.
 */
package com.lanbenor.findapp.bean.prot30.Response;

import com.lanbenor.findapp.bean.prot30.UploadImageResult;

public class UploadImageResponse extends Response {
	public UploadImageResult data;
}
