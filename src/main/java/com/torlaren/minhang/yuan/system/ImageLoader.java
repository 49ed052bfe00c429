/*
 * Loads bitmaps into image views or callbacks in stages: an in-memory cache check on the caller's
 * thread, then a disk-read worker, then a download worker. A separate background prefetcher runs
 * only while the Wi-Fi flag is set. Requests are pushed onto stacks, so each worker takes the
 * newest request first; a disk miss moves from the read stack to the download stack. The download
 * worker waits for, or cancels, a background download of the same URL and shrink, so the file is
 * fetched once. Each time a view is given an image it gets a fresh, increasing tag, and a queued
 * request carrying an older tag is stale and is not delivered. Workers start on first enqueue and
 * are replaced whenever found terminated; results reach views through the activity's UI thread.
 */
package com.torlaren.minhang.yuan.system;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol.Shrink;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.lang.Thread.State;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader {
    /**
     * Used for requests with no live activity and called on a worker thread with the stored path,
     * which may be null, and the bitmap. After a failed download while the activity is alive it
     * gets two nulls instead.
     */
    public interface CallBack {
        void process(String path, Bitmap bitmap);
    }

    /**
     * Pending download requests, popped newest first by the DownLoader; filled by queueDownTask
     * and by the ReadLoader on a disk miss. The stack is also the monitor the DownLoader waits on.
     */
    private static final Stack<Loader.Holder> downQueue = new Stack<Loader.Holder>();
    /**
     * Pending disk-read requests, popped newest first by the ReadLoader, and the monitor it waits
     * on.
     */
    private static final Stack<Loader.Holder> loadQueue = new Stack<Loader.Holder>();
    /**
     * Replaced by a new DownLoader at priority 3 whenever an enqueue finds it TERMINATED.
     */
    private static Loader dloader = new DownLoader();

    /**
     * Replaced by a new ReadLoader at priority 4 whenever queueTask finds it TERMINATED.
     */
    private static Loader loader = new ReadLoader();

    /**
     * tagSeed is incremented before it is returned, so the first tag handed out is 2 and each
     * later tag is larger.
     */
    private static Object TAG_SEED_LOCK = new Object();
    private static long tagSeed = 1;

    /**
     * Set by startBgDownload and cleared by stopBgDownload; while false, downloadImageBackground
     * ignores new requests, but entries already queued stay in bgDownQueue.
     */
    private static boolean isWifiConnected = false;
    /**
     * Maps a key made of url plus shrink text to its request, and keeps a FIFO of keys for arrival
     * order. Adding the same key twice keeps one map entry but two queued keys; the second poll of
     * that key finds no entry and returns null, which the Fetcher skips.
     */
    private static class BgDownQueue extends HashMap<String, Fetcher.Holder> {
        private Queue<String> keyQueue = new LinkedList<String>();
        
        /**
         * Returns null when the next key's entry was already removed, for example by a foreground
         * download that took it over, or when no key is queued.
         */
        public Fetcher.Holder poll() {
            String key = keyQueue.poll();
            return this.containsKey(key) ? get(key) : null;
        }
        
        /**
         * A request with a key already present replaces the older map entry.
         */
        public void put(Fetcher.Holder element) {
            String key = Fetcher.Holder.generateKey(element.url, element.shrink);
            keyQueue.add(key);
            this.put(key, element);
        }
        /**
         * Removes only the map entry; the key left in keyQueue later polls as null.
         */
        public void remove(Fetcher.Holder element) {
            String key = Fetcher.Holder.generateKey(element.url, element.shrink);
            this.remove(key);
        }        
    }
    /**
     * Also guards every isDownloading flag and is the monitor that both the Fetcher and a waiting
     * DownLoader use.
     */
    private static final BgDownQueue bgDownQueue = new BgDownQueue();

    private static class Fetcher extends XThread {
        /**
         * isDownloading is read and written only while holding bgDownQueue, so the DownLoader can
         * decide whether to wait for this download or cancel it.
         */
        static class Holder {
            public String url;
            public Shrink shrink;
            public ImageManager imageManager;
            public boolean isDownloading;
            /**
             * The same URL at two shrink sizes gives two different keys, so each size is fetched
             * separately.
             */
            public static String generateKey(String url, Shrink shrink) {
                return url + shrink.toString();
            }
        }
        /**
         * Checked only at the end of each pass, so the thread finishes the request it holds before
         * leaving.
         */
        private boolean stopped = false;

        /**
         * When the queue is empty the thread waits on bgDownQueue and loops again after waking;
         * stopBgDownload notifies that monitor so a waiting thread reaches the stop check.
         */
        public void run() {
            try {
                while (true) {
                    Holder holder = null;
                    synchronized (bgDownQueue) {
                        if (bgDownQueue.size() == 0) {
                            bgDownQueue.wait();
                        } else {
                            holder = bgDownQueue.poll();
                        }
                    }
                    if (holder != null) {
                        bgImageDown(holder);
                        synchronized (bgDownQueue) {
                            // Removed only after the download, so until then a DownLoader asking
                            // for the same key finds the entry marked as downloading and waits
                            // instead of fetching it again.
                            bgDownQueue.remove(holder);
                        }
                    }
                    // Leaving the loop ends the thread; its state becomes TERMINATED and the next
                    // downloadImageBackground builds a new Fetcher.
                    if(stopped) {
                        break;
                    }
                }
            } catch (InterruptedException ie) {
                LogUtils.e("Stop bg downloading");
            } catch (Exception e) {
                LogUtils.e("Something wrong with ImageLoader down thread. ", e);
            }
        }

        /**
         * Only raises the stop flag and does not wake a blocked wait, so stopBgDownload also
         * notifies bgDownQueue.
         */
        public void interrupt() {
            stopped = true;
        }

        // This method will wait for the images to be downloaded
        private void bgImageDown(Holder holder) {
            // Set under the same lock the DownLoader holds when it reads the flag.
            synchronized (bgDownQueue) {
                holder.isDownloading = true;
            }
            try {
                ImageProtocol prot = new ImageProtocol(holder.imageManager, holder.url, holder.shrink);
                // An Exception from the download is logged and the flag is still cleared below, so
                // a DownLoader waiting on this key is woken either way.
                prot.execute();                
            } catch (Exception e) {
                LogUtils.e("Download image failed.", e);                
            }
            synchronized (bgDownQueue) {
                // Clearing the flag and notifying all waiters releases a DownLoader parked in
                // action on this key; it then decodes from disk instead of downloading.
                holder.isDownloading = false;
                bgDownQueue.notifyAll();
            }
        }
    }
    
    /**
     * Replaced by a new Fetcher at priority 2 when downloadImageBackground finds it TERMINATED.
     */
    private static Fetcher fetcher = new Fetcher();    
    private static User mUser;

    static {
        // Ranks disk reads (4) above foreground downloads (3) above background prefetch (2);
        // replacement threads get the same values.
        loader.setPriority(4);
        dloader.setPriority(3);
        fetcher.setPriority(2);
    }


    /**
     * Clears the Wi-Fi flag, raises the Fetcher's stop flag if it is running, then wakes it so a
     * thread waiting on an empty queue sees the flag and ends.
     */
    public static void stopBgDownload() {
        isWifiConnected = false;
        if (fetcher.isAlive()) {
            fetcher.interrupt();
        }
        synchronized (bgDownQueue) {
            bgDownQueue.notifyAll();
        }
    }

    /**
     * Only sets the flag and wakes the monitor; no thread is started here. A Fetcher that ended
     * after stopBgDownload is rebuilt by the next downloadImageBackground call.
     */
    public static void startBgDownload() {
        isWifiConnected = true;
        synchronized (bgDownQueue) {
            bgDownQueue.notifyAll();
        }
    }

    /**
     * Queues a prefetch only when the flag is set, the URL has more than two characters and the
     * image manager has no stored file for this url and shrink. The Fetcher is started on first
     * use and recreated if it had ended.
     */
    public static void downloadImageBackground(ImageManager imageManager,
            String url, Shrink shrink) {
        // not Wifi, will not download background
        if (!isWifiConnected) {
            return;
        }
        // first to check if the image is downloaded
        if (url != null && url.length() > 2 && imageManager.getImagePathIfExist(url, shrink) == null) {
            synchronized (bgDownQueue) {
                Fetcher.Holder holder = new Fetcher.Holder();
                holder.url = url;
                holder.shrink = shrink;
                holder.imageManager = imageManager;
                bgDownQueue.put(holder);
                bgDownQueue.notifyAll();
                // The state check and start happen under the queue lock, so two callers holding it
                // in turn do not both start the same thread.
                Thread.State state = fetcher.getState();
                if (state == State.NEW) {
                    fetcher.start();
                } else if (state == State.TERMINATED) {
                    fetcher = new Fetcher();
                    fetcher.setPriority(2);
                    fetcher.start();                   
                }
            }
        }
    }

    
    /**
     * Tagging first makes every queued request for this view stale, so a worker cannot later
     * overwrite this bitmap.
     */
    public static void setImageViewBitmap(ImageView imageView, Bitmap bitmap) {
            tagImageView(imageView);
            imageView.setImageBitmap(bitmap);
    }
    
    /**
     * -1 clears the view, -2 keeps its current image and any other value is a drawable id. The
     * view is retagged in every case, so pending requests for it are dropped even when the image
     * stays.
     */
    public static void setImageViewResource(ImageView imageView, int defaultImageID) {
        tagImageView(imageView);
        if (defaultImageID == -1)
            imageView.setImageBitmap(null);
        else if (defaultImageID != -2)  // default imageID as -2 means we don't reset the icon.
            imageView.setImageResource(defaultImageID);
    }
    
    /**
     * For orgType 0, gender 2 gives the male icon, 1 the female icon, 3 the cover image and any
     * other value the generic icon. Class and school org types get their own icons regardless of
     * gender, and any other orgType keeps the generic icon.
     */
    private static int getDefaultIconId(int gender, int orgType) {
        int defaultIcon = R.drawable.user_icon_default;
        if (orgType == 0) {
            switch (gender) {
                case 2:
                	defaultIcon = R.drawable.user_icon_default_male;
                	break;
                case 1:
                	defaultIcon = R.drawable.user_icon_default_female;
                	break;
				case 3:
					defaultIcon = R.drawable.icon_user_default_cover;
					break;
                default:
                	defaultIcon = R.drawable.user_icon_default;
                	break;
            }
        } else if (orgType == User.ORG_TYPE_CLASS) {
            defaultIcon = R.drawable.profile_class_ic;
        } else if(orgType == User.ORG_TYPE_SCHOOL){
        	defaultIcon = R.drawable.default_school;
        }
        
        return defaultIcon;
    }
    
    /** Decodes the default user icon for the full screen photo view. */
    public static Bitmap getDefaultIconBitmapForPhotoView(Activity act, int gender) {
        // orgType 0 makes the gender mapping apply.
        int resId = getDefaultIconId(gender, 0);
        Bitmap bm = BitmapFactory.decodeResource(act.getResources(), resId);
        return bm;
    }
    
    /**
     * Calls getImage at the view's current size on the calling thread instead of getCachedImage,
     * and queues a request only when that returns null.
     */
    public static void loadIconForEmotionPicker(ImageView imageView,
            Activity activity, String iconUrl, int gender) {
        int defaultIcon = getDefaultIconId(gender, 0);
        loadFullSync(DownloadedImageManager.getInstance(), iconUrl, Shrink.THUMBNAIL, imageView, activity,
                null, defaultIcon);
    }
    
    /**
     * A null or empty URL shows the gender default at once; otherwise load shows a cached bitmap
     * or posts the default and queues the request.
     */
    public static void loadUserIcon(ImageView imageView, Activity activity,
            String iconUrl, int gender) {
        int defaultIcon = getDefaultIconId(gender, 0);

        if (iconUrl != null && iconUrl.length() > 0) 
            load(DownloadedImageManager.getInstance(), iconUrl, Shrink.THUMBNAIL, imageView, activity,
                    defaultIcon);
        else
            setImageViewResource(imageView, defaultIcon);
    }
    
    /**
     * Same as the overload above, with orgType selecting the class or school default.
     */
    public static void loadUserIcon(ImageView imageView, Activity activity,
            String iconUrl, int gender, int orgType) {
        int defaultIcon = getDefaultIconId(gender, orgType);

        if (iconUrl != null && iconUrl.length() > 0) 
            load(DownloadedImageManager.getInstance(), iconUrl, Shrink.THUMBNAIL, imageView, activity,
                    defaultIcon);
        else
            setImageViewResource(imageView, defaultIcon);
    }
    
    public static void loadKeywordUserIcon(ImageView imageView, Activity activity,
            String iconUrl, int defaultResId) {        
        if (iconUrl != null && iconUrl.length() > 0)
            load(DownloadedImageManager.getInstance(), iconUrl, Shrink.THUMBNAIL, imageView, activity,
                    defaultResId);
        else
            setImageViewResource(imageView, defaultResId);
    }

    /**
     * A null user falls back to gender 0, which maps to the generic default icon.
     */
    public static void loadUserIcon(ImageView imageView, Activity activity,
            User user) {
        if (user != null)
            loadUserIcon(imageView, activity, user.icon, user.gender);
        else
            loadUserIcon(imageView, activity, null, 0);
    }

    /**
     * Loads the icon for the profile page.
     * 
     * @param imageView
     * @param activity
     * @param iconUrl
     */
    public static void loadProfileUserIcon(ImageView imageView,
            Activity activity, String iconUrl) {
        int defaultIcon = R.drawable.ic_profile_user_default;
        if (iconUrl != null && iconUrl.length() > 0)
            load(DownloadedImageManager.getInstance(), iconUrl, Shrink.THUMBNAIL, imageView, activity,
                    defaultIcon);
        else
            setImageViewResource(imageView, defaultIcon);
    }

    /**
     * Loads the icon for a profile medal.
     * 
     * @param imageView
     * @param activity
     * @param medal
     * @param showGray
     */
    public static void loadMedalIcon(ImageView imageView, Activity activity,
            Medal medal, boolean showGray) {
        int defaultIcon = R.drawable.profile_honor_medal_default;
        
        String url = new String(medal.icon);
        // An unearned medal shown gray loads the gray variant at alpha 60. When load sets a bitmap
        // for a gray URL, from the cache or from a worker, it applies alpha 80 instead.
        if (showGray && medal.count == 0) {
            url = ImageManager.getGrayImageUrl(url);
            imageView.setAlpha(60);
        }
        
        if (url != null && url.length() > 0)
            load(DownloadedImageManager.getInstance(), url, Shrink.MEDIUM, imageView, activity,
                    defaultIcon);
        else
            setImageViewResource(imageView, defaultIcon);
    }

    public static void load(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView, Activity activity,
            int defaultImageID) {
        // A null callback; the given default is shown while the request is pending.
        load(imageManager, url, shrink, imageView, activity, null, defaultImageID);
    }

    public static void load(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView, Activity activity) {
        // -1 clears the view while the request is pending.
        load(imageManager, url, shrink, imageView, activity, null, -1);            
    }

    public static void load(ImageManager imageManager, String url,
            Shrink shrink, CallBack callback) {
        // With no view, even a cache hit is queued, and the result reaches the callback on a
        // worker thread.
        load(imageManager, url, shrink, null, null, callback, -1);            
    }

    public static void load(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView, Activity activity,
            CallBack callback) {
    	// With a view and a live activity, a successful load goes to the view and the callback is
    	// not called.
    	load(imageManager, url, shrink, imageView, activity, callback, -1);
    }
    
    public static Bitmap loadLocalImage(ImageManager imageManager, String url,
            Shrink shrink) {
        // A null or empty URL returns null without calling the image manager.
        Bitmap image = null;
        if (url != null && url.length() > 0) {
            image = imageManager.getImageForViewPager(url, shrink);
        }        
        return image;        
    }
    
    public static Boolean load(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView) {
        // Decodes on the calling thread at the view's current size, which is 0 before layout; a
        // miss queues nothing and leaves the view unchanged. Returns whether the view was updated.
        Bitmap image = imageManager.getImage(url, shrink, imageView.getWidth(), imageView.getHeight());
        
        Boolean loaded = false;
        if (image != null) {
            tagImageView(imageView);
            imageView.setImageBitmap(image);
            loaded = true;
        }
        
        return loaded;
    }

    public static void load(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView, Activity activity,
            CallBack callback, int defaultImageID) {
        // A null or empty URL only applies the default to a present view and queues nothing.
        if (url != null && url.length() > 0) {
            Bitmap image = imageManager.getCachedImage(url, shrink);
            // A request without a view is queued even on a cache hit, so its callback gets the
            // bitmap from a worker.
            if (image == null || imageView == null) {
                queueTask(imageManager, url, shrink, imageView, activity, callback,
                        defaultImageID);
            } else {                
                tagImageView(imageView);
                imageView.setImageBitmap(image);
                // Alpha 80 for gray URLs and 255 otherwise, so a view reused after a gray medal is
                // reset to opaque.
                if (ImageManager.isGray(url)) {
                    imageView.setAlpha(80);
                } else {
                    imageView.setAlpha(255);
                }
            }
        } else if (imageView != null) {
            setImageViewResource(imageView, defaultImageID);
        }
    }
    
    public static void load(ImageManager imageManager, String url,
            Shrink shrink) {
        // Prefetch without view or callback: on a cache miss the worker reads or downloads the
        // file, but the decoded bitmap is delivered nowhere.
        if (url != null && url.length() > 0) {
            Bitmap image = imageManager.getCachedImage(url, shrink);
            if (image == null) {
                queueTask(imageManager, url, shrink, null, null, null, -1);
            }
        }
    }
    
    private static void loadFullSync(ImageManager imageManager, String url, Shrink shrink,
            ImageView imageView, Activity activity, CallBack callback, int defaultImageID) {
        // With a URL but a null view nothing happens; a decode miss falls back to the queued path.
        if (url != null && url.length() > 0) {
            if (imageView != null) {
                Bitmap image = imageManager.getImage(url, shrink, imageView.getWidth(), imageView.getHeight());
                if (image != null) {
                    tagImageView(imageView);
                    imageView.setImageBitmap(image);
                } else {
                    queueTask(imageManager, url, shrink, imageView, activity, callback, defaultImageID);
                }
            }            
        } else {
            setImageViewResource(imageView, defaultImageID);
        }
    }
    
    public static void loadSync(ImageManager imageManager, String url, Shrink shrink,
            ImageView imageView) {
        // No tagging and no fallback: a miss leaves the view as it is, and requests already queued
        // for this view are not made stale.
        if (url != null && url.length() > 0 && imageView != null) {
            Bitmap image = imageManager.getImage(url, shrink, imageView.getWidth(), imageView.getHeight());
            if (image != null) {
                imageView.setImageBitmap(image);
            }
        }
    }

    private static void queueTask(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView, Activity activity,
            CallBack callback, int defaultImageID) {
        // The holder is built, pushed and the ReadLoader checked all under one lock, so a new
        // request is never pushed while the worker is being replaced.
        synchronized (loadQueue) {
            Loader.Holder holder = new Loader.Holder();
            holder.url = url;
            holder.shrink = shrink;
            // Weak references keep queued requests from holding views or activities alive; a null
            // view or activity is still wrapped, so these references are never null here.
            holder.imageView = new WeakReference<ImageView>(imageView);
            holder.activity = new WeakReference<Activity>(activity);
            holder.callBack = callback;
            holder.imageManager = imageManager;
            // if shows default image is necessary
            if (imageView != null) {
                // This tag is compared with the view's tag later; any newer tagging of the view
                // makes this request stale. The placeholder setter does not retag, so it does not
                // cancel this request.
                holder.tag = tagImageView(imageView);
                if (activity != null) {
                    // The placeholder is shown only when an activity is given to post it on its UI
                    // thread.
                    activity.runOnUiThread(new ImageViewSetter(imageView, defaultImageID));
                }
            }
            loadQueue.push(holder);
            loadQueue.notifyAll();
            Thread.State state = loader.getState();
            if (state == State.NEW) {
                loader.start();
            } else if (state == State.TERMINATED) {
                loader = new ReadLoader();
                loader.setPriority(4);
                loader.start();
            }
        }
    }
    
    /**
     * Same as queueTask but goes straight to the download stack, skipping the disk read.
     */
    private static void queueDownTask(ImageManager imageManager, String url,
            Shrink shrink, ImageView imageView, Activity activity,
            CallBack callback, int defaultImageID) {
        synchronized (downQueue) {
            Loader.Holder holder = new Loader.Holder();
            holder.url = url;
            holder.shrink = shrink;
            holder.imageView = new WeakReference<ImageView>(imageView);
            holder.activity = new WeakReference<Activity>(activity);
            holder.callBack = callback;
            holder.imageManager = imageManager;
            if (imageView != null) {
                holder.tag = tagImageView(imageView);
                if (activity != null) {
                    activity.runOnUiThread(new ImageViewSetter(imageView, defaultImageID));
                }
            }

            downQueue.push(holder);
            downQueue.notifyAll();
            Thread.State state = dloader.getState();
            if (state == State.NEW) {
                dloader.start();
            } else if (state == State.TERMINATED) {
                dloader = new DownLoader();
                dloader.setPriority(3);
                dloader.start();
            }
        }
    }

    private static class Loader extends XThread {
        /**
         * Shared by both stacks, so a request moves from the read stack to the download stack
         * unchanged, keeping its tag and references.
         */
        protected static class Holder {
            public String url;
            public Shrink shrink;
            public Long tag;
            public Reference<ImageView> imageView;
            public Reference<Activity> activity;
            public CallBack callBack;
            public ImageManager imageManager;

            /**
             * Each getter returns null when the reference is absent or its object was collected.
             */
            public ImageView getImageView() {
                return imageView != null ? imageView.get():null;
            }
            public Activity getHolderActivity() {
                return activity != null ? activity.get():null;
            }
        }
    }

    private static class ReadLoader extends Loader {
        /**
         * Pops the newest request, or waits while the stack is empty. Any exception, including an
         * interrupt during wait, ends the loop and the thread; the next queueTask then sees
         * TERMINATED and starts a new loader.
         */
        public void run() {
            try {
                while (true) {
                    Holder holder = null;
                    synchronized (loadQueue) {
                        if (loadQueue.size() == 0) {
                            loadQueue.wait();
                        } else {
                            holder = loadQueue.pop();
                        }
                    }
                    if (holder != null) {
                        action(holder, false);
                    }
                }
            } catch (Exception e) {
                LogUtils.e("Something wrong with ImageLoader loader thread. ", e);
            }
        }
    }

    private static class DownLoader extends Loader {
        /**
         * Same loop over downQueue, with action told to download; a thread that ends is replaced
         * on the next push to downQueue.
         */
        public void run() {
            try {
                while (true) {
                    Holder holder = null;
                    synchronized (downQueue) {
                        if (downQueue.size() == 0) {
                            downQueue.wait();
                        } else {
                            holder = downQueue.pop();
                        }
                    }
                    if (holder != null) {
                        action(holder, true);
                    }
                }
            } catch (Exception e) {
                LogUtils.e("Something wrong with ImageLoader down thread. ", e);
            }
        }
    }
    

    private static Long generateTag() {
        // Increment and read happen under one lock, so concurrent callers get distinct tags.
        synchronized (TAG_SEED_LOCK) {
            tagSeed = tagSeed + 1;
            return tagSeed;
        }
    }

    /**
     * A request is stale when its view still exists and carries a tag newer than the one recorded
     * at queue time: view tag 9 against request tag 6 is stale, but equal tags are not. A
     * collected or untagged view is not stale by this test.
     */
    private static boolean imageViewStaled(Loader.Holder holder) {
        if (holder != null) {
            ImageView imageView = holder.getImageView();
            Long tag = imageView!=null?(Long)imageView.getTag():null;
            if (tag != null && tag > holder.tag)
                return true;
        }
        return false;
    }

    /**
     * Called on every path that sets an image on a view, so the most recent setter wins over older
     * queued requests.
     */
    private static long tagImageView(ImageView imageView) {
        Long tag = generateTag();
        imageView.setTag(tag);
        return tag;
    }
    
    /**
     * Runs on a worker thread. A request whose view was collected is dropped here, before any disk
     * or network work, unless its activity is gone too; a request made without a view goes on.
     */
    private static void action(final Loader.Holder holder, boolean download) {
        if (holder.imageView == null) 
            return;
        if (holder.imageView != null && holder.getImageView() == null) {
            // A live activity here means only the view was collected while its screen is still up,
            // so there is nothing to draw into.
            if (holder.activity == null || holder.getHolderActivity() != null) {                               
                return;
            }
            if (holder.activity.get() instanceof BaseActivity) {
                BaseActivity ba = (BaseActivity)holder.activity.get();
                if(!ba.isShowing())
                    return;
            }            
            if (imageViewStaled(holder))
                return;
        }
        
        Bitmap image = null;
        if (download) {
            try {
                boolean doDown = true;
                // before do the real download
                // we need 1st check if image is downloading by bg downloader
                // and will not do the downloading if yes
                String key = Fetcher.Holder.generateKey(holder.url, holder.shrink);
                synchronized (bgDownQueue) {
                    Fetcher.Holder fholder = bgDownQueue.get(key);
                    // If the Fetcher is already fetching this key, wait until it clears the flag
                    // and then only decode. If the key is merely queued, remove its entry so the
                    // Fetcher's poll yields null for it, and download here instead.
                    if (bgDownQueue.containsKey(key)) {                        
                        if (fholder.isDownloading) {
                            doDown = false;
                            while (fholder.isDownloading) {
                                // The loop re-checks the flag after each wake-up, since notifyAll
                                // on this monitor also fires for new entries and stop requests.
                                bgDownQueue.wait();
                            }
                        } else {
                            doDown = true;
                            // cancel the bg download as we can download it now
                            bgDownQueue.remove(key);
                        }
                    }
                }
                if (doDown) {
                    ImageProtocol prot = new ImageProtocol(holder.imageManager, holder.url, holder.shrink);
                    prot.execute();                
                }
                // Both branches decode through the image manager at the view's current size, after
                // any download has stored the file. Without a view the size is 0, the manager's default.
                ImageView view = holder.getImageView();
                image = holder.imageManager.getImage(holder.url, holder.shrink, view != null ? view.getWidth() : 0, view != null ? view.getHeight() : 0);
            } catch (InterruptedException ie) {
                LogUtils.i("Interrupted");
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // With a live activity the request ends here: the callback, if any, gets nulls and
                // the view keeps its placeholder. Without one it falls through, and a callback
                // gets the stored path, if any, with a null bitmap.
                LogUtils.e("Download image failed.", e);
                if (holder.activity != null && holder.getHolderActivity() != null) {
                    if (holder.callBack != null) {
                        holder.callBack.process(null, null);
                    }
                    return;
                }
            }
        } else {
            ImageView view = holder.getImageView();
            image = holder.imageManager.getImage(holder.url, holder.shrink, view != null ? view.getWidth() : 0, view != null ? view.getHeight() : 0);
            // Disk miss: the same holder moves to the download stack, and the DownLoader is
            // started or replaced exactly as in queueDownTask.
            if (image == null) {
                // put into queue for downloading
                synchronized (downQueue) {
                    downQueue.push(holder);
                    downQueue.notifyAll();
                    Thread.State state = dloader.getState();
                    if (state == State.NEW) {
                        dloader.start();
                    } else if (state == State.TERMINATED) {
                        dloader = new DownLoader();
                        dloader.setPriority(3);
                        dloader.start();
                    }
                }
                return;
            }
        }
        
        // A callback is used only when there is no live activity. Otherwise the bitmap goes to the
        // view if view and activity are alive, the request is not stale and the bitmap is not
        // null.
        if (holder.callBack != null 
                && (holder.activity == null || holder.getHolderActivity() == null)) {
            String path = holder.imageManager.getImagePathIfExist(holder.url, holder.shrink);
            holder.callBack.process(path, image);
        } else if (holder.imageView != null 
                && holder.getImageView() != null && holder.activity != null 
                && holder.getHolderActivity() != null && !imageViewStaled(holder)
                && image != null) {
            final Bitmap thisImage = image;
            holder.getHolderActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the view can be retagged between
                    // posting and running.
                    if (!imageViewStaled(holder)) {
                        synchronized (this) {
                            if (holder.getImageView() != null) {
                                holder.getImageView().setImageBitmap(thisImage);
                                // Same alpha rule as the cache-hit path in load: 80 for gray URLs,
                                // 255 otherwise.
                                if (ImageManager.isGray(holder.url)) {
                                    holder.getImageView().setAlpha(80);
                                } else {
                                    holder.getImageView().setAlpha(255);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Empties the read and download stacks and interrupts both workers, ignoring any exception
     * from that; bgDownQueue and the Fetcher are not touched. A worker that ends is replaced by
     * the next enqueue.
     */
    public static void clear() {
        downQueue.clear();
        loadQueue.clear();
        try {
            dloader.interrupt();
            loader.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the UI thread to show the placeholder; uses the same -1 and -2 codes as
     * setImageViewResource but does not retag the view.
     */
    private static class ImageViewSetter implements Runnable {
        private ImageView mIv;
        private int mDefaultImageId;

        public ImageViewSetter(ImageView iv, int defaultImageId) {
            mIv = iv;
            mDefaultImageId = defaultImageId;
        }

        @Override
        public void run() {
            if (mDefaultImageId == -1)
                mIv.setImageBitmap(null);
            else if (mDefaultImageId != -2) // default imageID as -2 means we don't reset the icon.
                mIv.setImageResource(mDefaultImageId);
        }
    }
}
