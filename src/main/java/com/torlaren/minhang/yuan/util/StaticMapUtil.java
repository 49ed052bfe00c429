/*
 * Fetches a static map image for a point or a place name from a web map service and decodes it
 * into a Bitmap. The public getMapPreview and getBigMap replace a zero width with 400 and a zero
 * height with 300, and use zoom 15. getStaticMap then builds the request URL through getUrl, opens
 * a connection and decodes the response stream. Every failure, from a missing location to a
 * network error, ends as a null result, and the call blocks on network I/O.
 */
package com.torlaren.minhang.yuan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * 静态地圖辅助类
 *
 */
public class StaticMapUtil {
    private final static String TAG = StaticMapUtil.class.getSimpleName();
    private final static int MAP_VIEW_ZOOM = 15;
    private final static int PUBLISH_MAP_ZOOM = 15;
    private final static int DEFAULT_PUBLISH_MAP_WIDTH = 400;
    private final static int DEFAULT_PUBLISH_MAP_HEIGHT = 300;
    private final static int PROVIDER_BAIDU = 1;
    private final static int PROVIDER_GOOGLE = 2;
    private final static String GOOGLE_URL_FORMAT = "https://maps.google.com/maps/api/staticmap?format=jpeg&size=%1$dx%2$d&zoom=%3$d&markers=color:blue|size:mid|%4$s&sensor=false&language=zh";
    private static final String BAIDU_URL_FORMAT = "https://api.map.baidu.com/staticimage?width=%1$d&height=%2$d&zoom=%3$d&markers=%4$s&markerStyles=s,A,blue";

    /**
     * 获取URL地址
     *
     * @param provider
     * @param width
     * @param height
     * @param zoom
     * @param latitude
     * @param longitude
     * @param locationName
     * @return
     */
    private static String getUrl(int provider, int width, int height, int zoom, Float latitude, Float longitude, String locationName) {
        // Coordinates take priority over a name when both are given. Example: latitude 31.2,
        // longitude 121.5, 400x300, zoom 15 with Google gives
        // ...size=400x300&zoom=15&markers=color:blue|size:mid|31.2,121.5&sensor=false&language=zh&center=31.2,121.5.
        String url = null;

        // With only one coordinate and no name, no URL is built and null is returned.
        if ((longitude != null && latitude != null) || locationName != null) {
            String location = null;

            // 取得位置
            if (longitude != null && latitude != null) {
                location = String.valueOf(latitude + "," + longitude);
            } else if (locationName != null) {
                try {
                    location = URLEncoder.encode(locationName, "utf-8");
                    // A name search zooms out two levels, so the default 15 becomes 13.
                    zoom -= 2;
                } catch (UnsupportedEncodingException e) {
                    return url;
                }
            }

            // 生成URL地址
            url = String.format(provider == PROVIDER_GOOGLE ? GOOGLE_URL_FORMAT : BAIDU_URL_FORMAT, width, height, zoom, location);

            // 增加CENTER描述
            if (location != null)  {
                url += "&center=" + location;
            }
        }

        return url;
    }

    /**
     * 获取静态地圖
     * @param provider
     * @param latitude
     * @param longitude
     * @param locationName
     * @param zoom
     * @param width
     * @param height
     * @return
     */
    private static Bitmap getStaticMap(int provider, Float latitude, Float longitude, String locationName, int zoom, int width, int height) {
        Bitmap mapImage = null;

        // 获取URL地址
        String url = getUrl(provider, width, height, zoom, latitude, longitude, locationName);
        // 如果地址为空，则不需要获取地圖
        if (url == null) {
            return null;
        }
        LogUtils.d(TAG, url);

        // Every exception is swallowed and the result stays null; only a malformed URL is logged.
        try {
            // 获取地圖
            URL mapUrl = new URL(url);
            URLConnection conn = mapUrl.openConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null when the response body is not a decodable image, such
                // as an error page.
                mapImage = BitmapFactory.decodeStream(in);
            } finally {
                // The close sits in finally so the stream is released even when decoding throws.
                in.close();
            }
        } catch (FileNotFoundException ex) {
        } catch (MalformedURLException ex) {
            LogUtils.e(TAG, "url error: " + url);
        } catch (SocketException e) {
        } catch (UnknownHostException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return mapImage;
    }

    /**
     * 返回预览地圖
     * @param latitude
     * @param longitude
     * @param width
     * @param height
     * @return
     */
    public static Bitmap getMapPreview(Float latitude, Float longitude, int width, int height) {
        // No name is passed, so both coordinates must be non-null or the result is null.
        return getStaticMap(PROVIDER_GOOGLE, latitude, longitude, null, PUBLISH_MAP_ZOOM, (width == 0) ? DEFAULT_PUBLISH_MAP_WIDTH : width, (height == 0) ? DEFAULT_PUBLISH_MAP_HEIGHT : height);
    }

    /**
     * 返回大地圖
     * @param latitude
     * @param longitude
     * @param locationName
     * @param width
     * @param height
     */
    public static Bitmap getBigMap(Float latitude, Float longitude, String locationName, int width, int height) {
        // The place name is used only when a coordinate is missing, and the zoom then drops to 13.
        return getStaticMap(PROVIDER_GOOGLE, latitude, longitude, locationName, PUBLISH_MAP_ZOOM, (width == 0) ? DEFAULT_PUBLISH_MAP_WIDTH : width, (height == 0) ? DEFAULT_PUBLISH_MAP_HEIGHT : height);
    }
}
