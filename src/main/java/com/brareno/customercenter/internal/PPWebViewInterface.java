/*
 * A JavaScript bridge for the customer-center page. The page calls openMediaChooser with JSON
 * settings. The chosen album file is checked against the allowed extensions and the size bounds.
 * The result is either a JavaScript alert or the file's Base64 text pushed to the page in ordered
 * chunks through receiveImagePackets. A static flag blocks overlapping chooser sessions. Every
 * text placed in generated JavaScript goes through escapeJsString.
 */
package com.brareno.customercenter.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPAvoidingMultiClickUtil;
import com.brareno.base.util.PPFileUtil;
import com.brareno.base.util.PPWebViewUtil;
import com.brareno.member.model.MediaType;
import com.brareno.member.util.PPMediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPWebViewInterface {

	private static PPLogger logger = PPLoggerFactory.getLogger(PPWebViewInterface.class);
	
	/**
	 * The activity hosts the chooser, and the webView receives every alert and data packet.
	 */
	private Activity activity;
	private WebView webView;
	
	public PPWebViewInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}
	
	/**
	 * Android calls bridge methods like this one on a WebView background thread, not the UI
	 * thread.
	 */
	@JavascriptInterface
	public void openMediaChooser(final String settingJSONStr) {
		logger.d("openMediaChooser(%s)", settingJSONStr);
		try {
			// This static flag stops a second chooser from opening while one is active. It is
			// cleared in the chooser callback's onComplete, or below when the settings fail.
			if(!PPAvoidingMultiClickUtil.uploadButtonDisableForCustomCenter){
				PPAvoidingMultiClickUtil.uploadButtonDisableForCustomCenter = true;
				
				final JSONObject settingJsonObj = new JSONObject(settingJSONStr);
				
				// When the key is missing this is null, checkCorrectExtension then returns false,
				// and every file is refused.
				final JSONArray fileSupportExts = settingJsonObj.optJSONArray("fileSupportExts");
				final long minFileSize = settingJsonObj.optLong("minFileSize", 0);
				// Default maximum 1024*1024*3 = 3,145,728 bytes, with a default minimum of 0.
				final long maxFileSize = settingJsonObj.optLong("maxFileSize", 1024 * 1024 * 3);
				// Each message falls back to a built-in Korean text when the page leaves out its
				// key.
				final String msgFileNull = settingJsonObj.optString("msgFileNull", "파일 선택에 실패하였습니다.");
				final String msgFileSupportExts = settingJsonObj.optString("msgFileSupportExts", "업로드 할 수 없는 파일 형식입니다.");
				final String msgMinFileSize = settingJsonObj.optString("msgMinFileSize", "업로드 할 수 없는 파일입니다.(0MB)");
				final String msgMaxFileSize = settingJsonObj.optString("msgMaxFileSize", "파일의 용량이 3MB를 초과하였습니다.");
				PPMediaUtil.openMediaChooser(activity, MediaType.ALBUM, new PPCallback<Object>() {
	
					@Override
					public void onSuccess(Object result) {
						try{
							// A null or empty path from the chooser is treated as no file chosen.
							if (result == null || TextUtils.isEmpty(result.toString())) {
								PPWebViewUtil.callJavascript(webView,
										String.format("alert('%s');", escapeJsString(msgFileNull)));
							} else {
								String extension = PPFileUtil.getFileExt(result.toString());
								logger.d("openMediaChooser file extension:%s", extension);
								if (!checkCorrectExtension(fileSupportExts, extension)) {
									PPWebViewUtil.callJavascript(webView,
											String.format("alert('%s');", escapeJsString(msgFileSupportExts)));
									return;
								} 
								
								File file = new File(result.toString());
								// File.length() returns 0 for a missing file, which then fails the
								// minimum check under the default of 0.
								long fileSize = file.length();
								logger.d("openMediaChooser file size:%d", fileSize);
								
								//1MB : 1048576 , 3MB : 3145728
								if (fileSize <= minFileSize) {
									PPWebViewUtil.callJavascript(webView,
											String.format("alert('%s');", escapeJsString(msgMinFileSize)));
								} else if (fileSize > maxFileSize){
									PPWebViewUtil.callJavascript(webView,
											String.format("alert('%s');", escapeJsString(msgMaxFileSize)));
								} else {
									// Chunks of 1,000,000 Base64 characters, which limits the size
									// of each generated JavaScript call.
									int packetSize = 1000 * 1000;
									String fileName = file.getName();
									String imageDataBase64 = PPFileUtil.fileToStringAsBase64(file);
									sendBase64Packet(fileName, packetSize, imageDataBase64);
								}
							}
						} catch(Exception e){
							logger.d("openMediaChooser onSuccess error:%s", e);
							PPWebViewUtil.callJavascript(webView,
									"alert('일시적 오류입니다. 잠시 후 다시 접속해주세요.');");
						}
					}
					
					@Override
					public void onComplete(){
						PPAvoidingMultiClickUtil.uploadButtonDisableForCustomCenter = false;
					}
				});
			}
		} catch (Exception e){
			PPAvoidingMultiClickUtil.uploadButtonDisableForCustomCenter = false;
			logger.d("openMediaChooser error:%s", e);
			PPWebViewUtil.callJavascript(webView,
					"alert('일시적 오류입니다. 잠시 후 다시 접속해주세요');");
		}
	}
	
	/**
	 * Compares case-insensitively, so "JPG" matches "jpg". A null array returns false.
	 */
	private boolean checkCorrectExtension(final JSONArray fileSupportExts, final String extension) throws JSONException {
		if (fileSupportExts != null){
			for (int i = 0; i < fileSupportExts.length(); ++i) {
				final String fileExt = fileSupportExts.getString(i);
				if (fileExt.equalsIgnoreCase(extension)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static String escapeJsString(final String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	/**
	 * For example, 2,500,000 characters with length 1,000,000 give chunks of 1,000,000, 1,000,000
	 * and 500,000. An empty string gives an empty list.
	 */
	private List<String> divideBase64ByLength(final String base64, final int length) {
		List<String> dividedStrList = new ArrayList<String>();
		for (int i = 0; i < base64.length(); i += length) {
			dividedStrList.add(base64.substring(i, Math.min(i + length, base64.length())));
		}
		return dividedStrList;
	}
	
	/**
	 * Sends chunks in index order, each with the total count, so the page can reassemble them. An
	 * empty encoding sends nothing.
	 */
	private void sendBase64Packet(final String fileName, final int packetSize, final String imageDataBase64) {
		final List<String> packetList = divideBase64ByLength(imageDataBase64, packetSize);
		final int packetCount = packetList.size();
		logger.d(String.format("sendBase64Packet(fileName:%s, packetSize:%d, packetCount:%d)", fileName, packetSize, packetCount));
		for (int index = 0; index < packetCount; ++index) {
			String imageBase64Packet = packetList.get(index);
			PPWebViewUtil.callJavascript(webView,
					String.format("receiveImagePackets(\"%s\",%d,%d,\"%s\");", escapeJsString(fileName), packetCount, index, escapeJsString(imageBase64Packet)));
		}
	}

}
