// Stand-in for the KakaoLink SDK's KakaoLink (obfuscated): builds the kakaolink:// intent; it can be sent only when an app takes it.
package com.b.a;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class a {

	private final Context context;
	private final Intent intent;

	public a(Context context, String appId, String appVer, String message, String appName,
			ArrayList<Map<String, String>> metaInfo, String encoding) throws UnsupportedEncodingException {
		this.context = context;
		JSONArray metaArray = new JSONArray();
		for (Map<String, String> info : metaInfo) {
			metaArray.put(new JSONObject(info));
		}
		String url = "kakaolink://sendurl?msg=" + URLEncoder.encode(message, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding)
				+ "&metainfo=" + URLEncoder.encode("{\"metainfo\":" + metaArray + "}", encoding);
		this.intent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
	}

	// Whether some installed app (KakaoTalk) takes the link.
	public boolean a() {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public Intent b() {
		return intent;
	}
}
