// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app sets.
package com.yume.android.sdk;

public class YuMeAdParams {
	public String adServerUrl;
	public String domainId;
	public String qsParams;
	public int adTimeout;
	public int videoTimeout;
	public boolean bSupportPreroll;
	public boolean bSupportMidroll;
	public boolean bSupportPostroll;
	public boolean bSupportMP4;
	public boolean bSupport3GPP;
	public boolean bSupportHighBitRate;
	public boolean bSupportAutoNetworkDetect;
}
