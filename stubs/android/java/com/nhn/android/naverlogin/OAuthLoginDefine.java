/* Stand-in for the Naver login SDK (not served): its switches. */
package com.nhn.android.naverlogin;

public class OAuthLoginDefine {
    public static boolean DEVELOPER_VERSION = false;
}
