/*
 * Loads the native gfp_v30_for_android library on first use and exposes its feature, template,
 * match and verify functions as native methods.
 */
package com.zenvozo.verify;

public class GfpVerifyWell {

	static {
		System.loadLibrary("gfp_v30_for_android");
	}

	public native String FPGetFeature(String fp_data, int width, int height,
			int fpscore);

	
    public native String FPGetTemplate(String fp_feature1, String fp_feature2, String fp_feature3);

    public native int FPMatch(String fp_sb,String fp_tz,int tz_len);
    
    public native int AgloVerify(byte[] fp_buf,int fp_len);
    
 }
