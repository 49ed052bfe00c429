/*
 * Builds the list of share targets shown to the user and sends text or a web-page card to them.
 * getShareAppInfo asks the package manager which activities accept a plain-text ACTION_SEND and
 * keeps at most one entry per package listed in sharePackages. It then puts WeChat entries at the
 * front when the WeChat SDK reports a positive API level. The sendTo* methods fire a plain-text
 * ACTION_SEND aimed at one package. shareWX and shareWXTimeLine go through sendToWX and
 * sendWechatReq, which wrap a link, title, description and launcher-icon thumbnail into an SDK
 * request.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.torlaren.minhang.yuan.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    /**
     * One share target as listed by getShareAppInfo: a display label, the package used to route
     * the intent, and an icon, which stays null for the WeChat timeline entry.
     */
    public static class Sharable {
        public String mLabel = null;
        public String mPackageName = null;
        public Drawable mIcon = null;
    }
    /**
     * Acts as the filter for getShareAppInfo: a resolved activity is kept only if its package
     * equals one of these, ignoring case.
     */
    public static final String[] sharePackages = {"com.tencent.mobileqq", "com.qzone", "com.tencent.WBlog", "com.android.mms", "com.sina.weibo"};
    public static final String SHARE_WEIXNI = "com.tencent.mm";
    public static class Operate {
        public int mIcon;
        public String mText;
        public String type;
    }

    /**
     * Returns the same selector drawable for every non-empty package name, and null for a null or
     * empty one; the package value only decides whether an icon is given at all.
     */
    public static Drawable getIcon(Context aContext, String packageName) {
        Drawable iconPict = null;
        if (packageName != null && !"".equals(packageName)){ // default icon
            iconPict = aContext.getResources().getDrawable(R.drawable.icon_msg_selector);
        }
        return iconPict;
    }
    
    public static List<Sharable> getShareAppInfo(Context aContext){
        List<Sharable> aSharables = null;
        
        // A null context yields null, not an empty list, so callers must check for null.
        if (aContext==null)
            return aSharables;

        Intent pIntent = new Intent(Intent.ACTION_SEND);
        pIntent.putExtra(Intent.EXTRA_TEXT, "");
        pIntent.setType("text/plain");

        PackageManager pManager = aContext.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> aResult = pManager.queryIntentActivities(pIntent, PackageManager.MATCH_DEFAULT_ONLY);
        
        int nSize = 0;
        if (aResult != null) 
        	nSize = aResult.size();
        // With no matching activity this also returns null, and the WeChat entries below are then
        // never added.
        if (nSize <= 0) return aSharables;
            
        aSharables = new ArrayList<Sharable>(nSize);
        // mark[i] becomes 1 once sharePackages[i] has an entry, so an app exposing two ACTION_SEND
        // activities in the same package is listed once.
        int mark[] = new int[sharePackages.length];
        
        for (int i=0; i < sharePackages.length; i++)
        	mark[i] = 0;
        for (ResolveInfo pInfo : aResult) {
            ApplicationInfo pAppInfo = pInfo.activityInfo.applicationInfo;
            Sharable pEntity = new Sharable();
            pEntity.mLabel = (String) pManager.getApplicationLabel(pAppInfo);
            pEntity.mPackageName = pInfo.activityInfo.packageName;
            
            for (int i = 0; i < sharePackages.length; i++) {
                // Entries follow the package manager's order, not the order of sharePackages, and
                // packages not listed there are dropped.
                if (pEntity.mPackageName.equalsIgnoreCase(sharePackages[i]) && mark[i] == 0) {
                    mark[i] = 1;
                    pEntity.mIcon = getIcon(aContext, pEntity.mPackageName);
                    aSharables.add(pEntity);
                }
            }
        }
        IWXAPI pWechatApi = WXAPIFactory.createWXAPI(aContext, "YOUR_WECHAT_APP_ID");
        // A value of 0 or less skips both WeChat entries.
        int apiLevel = pWechatApi.getWXAppSupportAPI();
        if (apiLevel > 0) {
            Sharable pEntity = new Sharable();
            pEntity.mPackageName = ShareUtils.SHARE_WEIXNI;
            pEntity.mLabel = aContext.getString(R.string.weixin_someone);
            
            pEntity.mIcon = aContext.getResources().getDrawable(R.drawable.icon_wechat_selector);
            // Inserting at index 0 puts this entry ahead of every app found above.
            aSharables.add(0,pEntity);
            
            // timeline sharing needs a newer WeChat API level
            if (apiLevel >= 553779201) {
                // Also inserted at index 0 after the session entry, so the final order is
                // timeline, session, then the other apps; no icon is set for it.
                Sharable pWeixin = new Sharable();
                pWeixin.mPackageName = ShareUtils.SHARE_WEIXNI;
                pWeixin.mLabel = aContext.getString(R.string.weixin_circle);
                aSharables.add(0,pWeixin);
            }
        }
        
        return aSharables;
    }
    
    /**
     * setPackage limits the send to that one app; if it has no matching activity, startActivity
     * throws ActivityNotFoundException.
     */
    public static void sendToThirdAPP(Context aContext, String strPackageName, String strDesc) {
        Intent pIntent = new Intent(Intent.ACTION_SEND);
        pIntent.setPackage(strPackageName);
        pIntent.putExtra(Intent.EXTRA_TEXT, strDesc);
        pIntent.setType("text/plain");
        
        aContext.startActivity(pIntent);
    }
    
    /**
     * Same as sendToThirdAPP with the package fixed to the first entry of sharePackages.
     */
    public static void sendToQQ(Context aContext, String strDesc) {
        String sPackageName = "com.tencent.mobileqq";
        Intent pIntent = new Intent(Intent.ACTION_SEND);
        pIntent.setPackage(sPackageName);
        pIntent.putExtra(Intent.EXTRA_TEXT, strDesc);
        pIntent.setType("text/plain");
        
        aContext.startActivity(pIntent);
    }
    
    /**
     * Same as sendToThirdAPP with the package fixed to the third entry of sharePackages.
     */
    public static void sendToTXWeibo(Context aContext, String strDesc) {
        String sPackageName = "com.tencent.WBlog";
        Intent pIntent = new Intent(Intent.ACTION_SEND);
        pIntent.setPackage(sPackageName);
        pIntent.putExtra(Intent.EXTRA_TEXT, strDesc);
        pIntent.setType("text/plain");
        
        aContext.startActivity(pIntent);
    }
    
    /**
     * Same as sendToThirdAPP with the package fixed to the fifth entry of sharePackages.
     */
    public static void sendToSinaWeibo(Context aContext, String strDesc) {
        String sPackageName = "com.sina.weibo";
        Intent pIntent = new Intent(Intent.ACTION_SEND);
        pIntent.setPackage(sPackageName);
        pIntent.putExtra(Intent.EXTRA_TEXT, strDesc);
        pIntent.setType("text/plain");
        
        aContext.startActivity(pIntent);
    }
    
    /**
     * The thumbnail is the launcher icon decoded by getResBitmap, and passing needRecycle true
     * makes that bitmap get recycled once it is encoded.
     */
    private static void sendToWX(Context aContext, String strDesc, String strTitle, String strLinkUrl, String strPicUrl, boolean bTimeLineFlag) {
    	Bitmap bitmap = getResBitmap(aContext, R.drawable.ic_launcher);
    	sendWechatReq(aContext, strDesc, strTitle, strLinkUrl, bitmap, bTimeLineFlag, true);
    }

    private static void sendWechatReq(Context aContext, String strDesc, String strTitle, String strLinkUrl, Bitmap aThumb, boolean bTimeLineFlag, boolean needRecycle) {
    	// A null thumbnail, as getResBitmap returns on OutOfMemoryError, means nothing is sent and
    	// the caller gets no signal.
    	if (aThumb != null) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = strLinkUrl;
            
            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = strTitle;
            msg.description = strDesc;
            
            // With needRecycle true, bmpToByteArray recycles aThumb, so the bitmap cannot be drawn
            // after this line.
            msg.thumbData = bmpToByteArray(aThumb, needRecycle);
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds is the transaction id that ties a reply to this
            // request; two requests in the same millisecond share an id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            if (bTimeLineFlag)
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            else 
                req.scene = SendMessageToWX.Req.WXSceneSession;

            IWXAPI pWechatApi = WXAPIFactory.createWXAPI(aContext, "YOUR_WECHAT_APP_ID");
            if (pWechatApi != null)
                pWechatApi.sendReq(req);
        
    	}
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. The bytes are read after recycle
     * because compress has already written all of them into the stream. Closing a
     * ByteArrayOutputStream has no effect.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Sends to a chat session whatever API level WeChat reports, unlike shareWXTimeLine.
     */
    public static void shareWX(Context aContext, String strDesc, String strTitle, String strLinkUrl, String strPicUrl) {
        IWXAPI pWechatApi = WXAPIFactory.createWXAPI(aContext, "YOUR_WECHAT_APP_ID");
        @SuppressWarnings("unused")
		int nServerSupported = pWechatApi.getWXAppSupportAPI();
        sendToWX(aContext, strDesc, strTitle, strLinkUrl, strPicUrl, false);
    }
    
    public static void shareWXTimeLine(Context aContext, String strDesc, String strTitle, String strLinkUrl, String strPicUrl) {
        IWXAPI pWechatApi = WXAPIFactory.createWXAPI(aContext, "YOUR_WECHAT_APP_ID");
        int nServerSupported = pWechatApi.getWXAppSupportAPI();
        // Below the required level the method returns silently with nothing sent.
        if (nServerSupported >= 553779201) {
            sendToWX(aContext, strDesc, strTitle, strLinkUrl, strPicUrl, true);
        }
    }

	/**
	 * RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha; for example, a 72x72 icon
	 * takes 10,368 bytes rather than 20,736. An OutOfMemoryError yields null after a GC request.
	 */
	public static Bitmap getResBitmap(Context context, int resId) {
		Bitmap bm;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			bm = BitmapFactory.decodeResource(context.getResources(), resId, opt);
		} catch (OutOfMemoryError e) {
			bm = null;
			System.gc();
		}
		return bm;
	}
}
