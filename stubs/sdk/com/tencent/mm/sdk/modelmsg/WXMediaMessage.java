// Stand-in for the WeChat SDK's WXMediaMessage (share service not here).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/** A message to share; nothing is sent, so only the title is kept. */
public class WXMediaMessage {
	public String title;

	public WXMediaMessage(IMediaObject mediaObject) {
	}

	public void setThumbImage(Bitmap bitmap) {
	}

	public interface IMediaObject {
	}
}
