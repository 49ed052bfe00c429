/*
 * Uploads a local file to the file server in sequential byte-range parts and resumes an
 * interrupted upload. The constructor checks and prepares the file: it compresses images, reads
 * video dimensions, caps video and audio size, and picks a first block size from the network type.
 * execute asks the server which parts it already holds and checks them by MD5 to find the resume
 * offset. It then posts one FilePartUploadProtocol per block until a response carries a url. The
 * upload id is kept in shared preferences under the caller's original path, and getResultObj
 * exposes the final response.
 */
package com.torlaren.minhang.yuan.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.net.DefaultHttpConfiguration;
import com.torlaren.minhang.yuan.net.HttpHelper;
import com.torlaren.minhang.yuan.system.ImageManager;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.FileUtil;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.ImageUtil;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.VideoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUploadTask extends AbstractTask {
    private static final String TAG = FileUploadTask.class.getSimpleName();
    public static final int LENGTH_UNKNOWN = -1;

    /**
     * Type codes are passed in as ints but keep their char value; getURL formats the code with %c
     * into the upload path and handleJson stores it back as a one-letter string.
     */
    public static final char FILE_TYPE_IMAGE = 'i';
    public static final char FILE_TYPE_VIDEO = 'v';
    public static final char FILE_TYPE_AUDIO = 'a';
    public static final char FILE_TYPE_BINARY = 'b';

    private int mFileType;
    private String mFilePath;
    private String mUploadId;
    private String mUploadKey;
    private int mWidth;
    private int mHeight;
    private int mLen;
    /**
     * Set only by the response to the final part, so it stays null until the upload has finished.
     */
    private JSONObject mUploadResultObj;
    public JSONObject getResultObj() {
        return mUploadResultObj;
    }

    /**
     * Starts at 500 KB on Wi-Fi or 100 KB otherwise and is only changed by setEndPos, which
     * shrinks it to fit the last part.
     */
    private int currentBlockSize;

    private long fileLength;
    /**
     * Inclusive byte range of the part being sent; after each part the loop in execute moves the
     * start to end + 1.
     */
    private long currentStartPos;
    private long currentEndPos;

    /**
     * Shared part buffer sized to currentBlockSize; setEndPos reallocates it when the last part is
     * shorter, and execute drops it when it ends.
     */
    private byte[] bytes;


    private AbstractProtocol.ProgressListener progressListener;

    /**
     * Size cap of 4 MiB used when the caller passes a maxSize of zero or less.
     */
    private static final long FILE_MAX_SIZE_DEFAULT = 4 * 1024 * 1024;

    private static final int MIN_BLOCK_SIZE = 10 * 1024;
    private static final int INIT_BLOCK_SIZE_EDGE = 100 * 1024;
    private static final int INIT_BLOCK_SIZE_WIFI = 500 * 1024;
    private static final int MAX_BLOCK_SIZE = 1024 * 1024;

    /**
     * Maps file paths to upload ids across runs; it is created when the class loads, so
     * HztApp.context must already be set.
     */
    private static SharedPreferences mSavedProgressPref =
            HztApp.context.getSharedPreferences("file_upload_progress", Context.MODE_PRIVATE);

    private static void saveUploadId(String filePath, String uploadId) {
        // commit writes synchronously, so the id is stored before the next part is sent or the
        // exception is rethrown.
        mSavedProgressPref.edit().putString(filePath, uploadId).commit();
    }

    private static String restoreUploadId(String filePath) {
        return mSavedProgressPref.getString(filePath, null);
    }

    private static void clearUploadId(String filePath) {
        mSavedProgressPref.edit().remove(filePath).commit();
    }

    /**
     * For images and video, width and height are pixel sizes, and negative values make the code
     * work them out. For audio, width carries the length stored in mLen. Binary files get only the
     * existence check.
     */
    public FileUploadTask(final int fileType, String filePath, int width, int height,
                          AbstractProtocol.ProgressListener progressListener, long maxSize) throws FileNotFoundException {
        mFileType = fileType;
        // The saved id is looked up by the original path, which also becomes mUploadKey, because
        // mFilePath may later be replaced by a compressed copy.
        mUploadId = restoreUploadId(filePath);
        mUploadKey = filePath;
        mFilePath = filePath;
        if (maxSize <= 0) {
            maxSize = FILE_MAX_SIZE_DEFAULT;
        }
        File file = new File(mFilePath);
        if (!file.exists()) {
            throw new FileNotFoundException(mFilePath);
        }
        if(fileType == FILE_TYPE_IMAGE || fileType == FILE_TYPE_VIDEO ) {
            if(width >= 0 && height >= 0) {
                mWidth = width;
                mHeight = height;
            } else if (fileType == FILE_TYPE_IMAGE) {
                ImageUtil.Image image = ImageUtil.compressPicture(filePath, maxSize);
                if(image != null) {
                    // The compressed copy replaces the source, and the source is deleted only when
                    // it lies in the image temp directory.
                    if (!image.url.equals(mFilePath) && mFilePath.contains(ImageManager.getTempDirectory())) {
                        new File(mFilePath).delete();
                    }
                    mFilePath = image.url;
                    mWidth = image.picWidth;
                    mHeight = image.picHeight;
                } else {
                    throw new FileNotFoundException(mFilePath);
                }
            } else {
                // The bound is strict, so a file of exactly maxSize bytes is rejected.
                if (file.length() < maxSize) {
                    VideoUtil.Size size = VideoUtil.getVideoSize(mFilePath);
                    if (size != null) {
                        mWidth = size.width;
                        mHeight = size.height;
                    } else {
                        throw new FileNotFoundException(mFilePath);
                    }
                } else {
                    throw new HztException(HztException.ERROR_FILE_SIZE_EXCEEDED, "File size: "+file.length()
                            +"bytes, expected: less then "+maxSize+" bytes.");
                }
            }
        } else if (fileType == FILE_TYPE_AUDIO) {
            if (file.length() < maxSize) {
                mLen = width;
            } else {
                throw new HztException(HztException.ERROR_FILE_SIZE_EXCEEDED, "File size: "+file.length()
                        +"bytes, expected: less then "+maxSize+" bytes.");
            }
        }
        if(mFilePath == null) {
            throw new FileNotFoundException();
        }
        this.progressListener = progressListener;
        // Wi-Fi starts with 500 KB parts, any other connection with 100 KB.
        if(ConnectivityUtil.isWifi()) {
            currentBlockSize = INIT_BLOCK_SIZE_WIFI;
        } else {
            currentBlockSize = INIT_BLOCK_SIZE_EDGE;
        }
    }

    private class PartProgressListener implements AbstractProtocol.ProgressListener {
        @Override
        public void onProgressChanged(int progress) {
            if(progressListener != null) {
                // Maps this part's percent to a whole-file percent. Example: start 512000, block
                // 512000, progress 50 and fileLength 1200000 give (512000 + 256000) * 100 /
                // 1200000 = 64.
                int actProgress = (int) (((currentStartPos + currentBlockSize * progress / 100)* 100/fileLength));
                LogUtils.d(TAG, "actProgress of this file: " + actProgress);
                progressListener.onProgressChanged(actProgress);
            }
        }
    }

    @Override
    public void execute() throws Exception {
        // True until an upload id is known; the first id the server returns is then saved once.
        boolean noUploadId = true;
        if(mUploadId != null) {
            noUploadId = false;
            try {
                // Resumes after the run of leading parts whose MD5 matches the local file, or from
                // 0 if none match.
                currentStartPos = getFirstUploadPos(getUploadedInfo());
            } catch (HztException e) {
                // HTTP 400 for the saved id is handled as an unknown upload: the id is dropped and
                // the whole file is sent again from offset 0.
                if(e.getCode() == HztException.HTTP_STATUS_400) {
                    noUploadId = true;
                    mUploadId = null;
                    currentStartPos = 0;
                } else {
                    throw e;
                }
            }
        }
        File file = new File(mFilePath);
        if (!file.exists()) {
            throw new HztException(HztException.FILE_ERROR, "File not found: " + mFilePath);
        }
        fileLength = file.length();
        setEndPos();

        try {
            // Allocated after setEndPos so the buffer length matches a first block that may have
            // been trimmed.
            bytes = new byte[currentBlockSize];
            while (true) {
                FilePartUploadProtocol p = new FilePartUploadProtocol();
                p.execute();

                // Saved as soon as a response carries an id, so a later task can resume after any
                // part.
                if (noUploadId && mUploadId != null && mUploadId.length() > 0) {
                    saveUploadId(mUploadKey, mUploadId);
                    noUploadId = false;
                }
                // Completion is signalled by a url in the response, after which the saved id is no
                // longer needed.
                if (p.finished) {
                    clearUploadId(mUploadKey);
                    break;
                }

                currentStartPos = currentEndPos + 1;
                setEndPos();
            }
        } catch (HztException e) {
            // A 409 conflict makes the id unusable, so it is forgotten and a later task starts
            // from scratch.
            if(e.getCode() == HztException.HTTP_STATUS_409) {
                mUploadId = null;
                clearUploadId(mUploadKey);
            }
            throw e;
        } catch (Exception e) {
            // Any other failure keeps the id so that a later task for the same path can resume.
            if(mUploadId != null && mUploadId.length() > 0) {
                saveUploadId(mUploadKey, mUploadId);
            }
            throw e;
        } finally {
            if(bytes != null) {
                bytes = null;
            }
        }
    }


    /**
     * Computes the inclusive end of the current part and trims the block for the last part.
     * Example: with fileLength 1200000 and block 512000, the parts are 0-511999 and
     * 512000-1023999, then 1024000-1199999 with the block cut to 176000 and a new buffer of that
     * size.
     */
    private void setEndPos() {
        currentEndPos = currentStartPos + currentBlockSize - 1;
        if (currentEndPos >= fileLength) {
            currentEndPos = fileLength - 1;
            currentBlockSize = (int) (currentEndPos - currentStartPos + 1);
            bytes = new byte[currentBlockSize];
        }
    }

    /**
     * Sends one part per POST: getParams reads the block and describes its range, and handleJson
     * collects the upload id and, on the last part, the result.
     */
    private class FilePartUploadProtocol extends FileServerAbstractProtocol {
        private static final String UPLOAD_URL_FORMAT = "s/file/%c/part/";
        public boolean finished = false;
        private static final int LONGER_TIMEOUT = 60 * 1000;

        public FilePartUploadProtocol() {
            this.method = Method.POST;
            // Part progress goes through PartProgressListener so callers see whole-file
            // percentages.
            this.progressListener = new PartProgressListener();
        }

        @Override
        protected void handleJson(JSONObject result) throws Exception {
            JSONObject data = result.optJSONObject("data");
            String upid = data.optString("upid", null);
            // Only the first id is kept; later responses never replace it.
            if (mUploadId == null && upid != null) {
                mUploadId = upid;
            }
            String url = data.optString("url", null);
            // Only the completing response has a url. Its data becomes the result object, with the
            // file type and the known length or dimensions added; zero dimensions are left out.
            if (url != null) {
                mUploadResultObj = data;
                mUploadResultObj.put("type", String.valueOf((char)mFileType));
                if (mFileType == FILE_TYPE_AUDIO) {
                    mUploadResultObj.put("len", mLen);
                } else if (mFileType == FILE_TYPE_IMAGE || mFileType == FILE_TYPE_VIDEO) {
                    if(mWidth > 0) {
                        mUploadResultObj.put("width", mWidth);
                    }
                    if(mHeight > 0) {
                        mUploadResultObj.put("height", mHeight);
                    }
                }
                finished = true;
            }
            // Reports 100 on the part listener set in the constructor, which maps to the end of
            // this part in whole-file terms.
            if (progressListener != null) {
                progressListener.onProgressChanged(100);
            }
        }

        @Override
        protected String getURL() {
            return getHost() + String.format(UPLOAD_URL_FORMAT, mFileType) + HztApp.getFileServerNameSpace();
        }

        @Override
        protected void getParams(Map<String, Object> params) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(mFilePath, "r");
                raf.seek(currentStartPos);
                // Fills the shared buffer with this part's bytes, starting at currentStartPos.
                raf.read(bytes, 0, currentBlockSize);
            } catch (FileNotFoundException e) {
                throw new HztException(HztException.FILE_ERROR, e);
            } catch (IOException e) {
                throw new HztException(HztException.FILE_ERROR, e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }

            params.put("file", bytes);
            // The range is inclusive, for example 0-511999/1200000 for a first 500 KB part.
            String range = String.format("%d-%d/%d", currentStartPos, currentEndPos, fileLength);
            params.put("range", range);
            LogUtils.d(TAG, "Range: " + range);
            if (mUploadId != null) {
                params.put("upid", mUploadId);
            }
            // Only the last part carries the whole-file MD5 and the dimension or length fields.
            if (currentEndPos == fileLength - 1) {
                String md5 = FileUtil.genFileMd5(mFilePath);
                params.put("md5", md5);
                if (mFileType == FILE_TYPE_IMAGE || mFileType == FILE_TYPE_VIDEO) {
                    params.put("picWidth", mWidth);
                    params.put("picHeight", mHeight);
                } else if (mFileType == FILE_TYPE_AUDIO) {
                    params.put("len", mLen);
                }
            }
        }

        @Override
        protected HttpHelper newHttpHelper() {
            return new HttpHelper(new LongerTimeoutHttpConfiguration(LONGER_TIMEOUT));
        }


        private class LongerTimeoutHttpConfiguration extends DefaultHttpConfiguration {
            private int timeout;

            public LongerTimeoutHttpConfiguration(int timeout) {
                this.timeout = timeout;
                // Called after timeout is assigned so that getTimeout already returns the set
                // value during initialization.
                initializeHttpClient();
            }

            @Override
            protected int getTimeout() {
                // Doubles the given value, so LONGER_TIMEOUT gives 120000.
                return timeout * 2;
            }
        }

    }

    /**
     * The server's record of an unfinished upload: its id, default part size and the parts it has
     * stored.
     */
    private static class UploadedInfo {
        public String upId;
        public int defaultSize;
        public List<UploadedPart> parts = new ArrayList<>();
    }

    private static class UploadedPart {
        public int partSize;
        public int num;
        public String md5;
    }

    /**
     * Fetches, with a GET, the parts stored so far under mUploadId.
     */
    private class FileUploadedPartProtocol extends FileServerAbstractProtocol {

        public FileUploadedPartProtocol() {
            this.method = Method.GET;
        }

        private UploadedInfo resultUploadedInfo;

        @Override
        protected void handleJson(JSONObject result) throws Exception {
            UploadedInfo info = new UploadedInfo();
            JSONObject data = result.optJSONObject("data");
            info.upId = data.optString("upid");
            info.defaultSize = data.optInt("defaultPartSize");
            JSONArray parts = data.optJSONArray("parts");
            int size = parts.length();
            for (int i = 0; i < size; i++) {
                JSONObject p = parts.optJSONObject(i);
                UploadedPart part = new UploadedPart();
                part.num = p.optInt("partNum");
                part.md5 = p.optString("md5");
                // A part without its own size takes the upload's default part size.
                part.partSize = p.optInt("partSize", info.defaultSize);
                info.parts.add(part);
            }

            // Sorted by part number because getFirstUploadPos hashes the file from offset 0 in
            // this order.
            Collections.sort(info.parts, new Comparator<UploadedPart>() {
                @Override
                public int compare(UploadedPart lhs, UploadedPart rhs) {
                    return lhs.num - rhs.num;
                }
            });

            resultUploadedInfo = info;
        }

        @Override
        protected String getURL() {
            return getHost() + "s/file/upload/" + mUploadId + "/" + HztApp.getFileServerNameSpace();
        }

        @Override
        protected void getParams(Map<String, Object> params) {

        }

    }

    private UploadedInfo getUploadedInfo() throws Exception {
        FileUploadedPartProtocol p = new FileUploadedPartProtocol();
        p.execute();
        return p.resultUploadedInfo;
    }

    /**
     * Reads the file once from the start. For each part in order it hashes the next partSize bytes
     * and compares the result with the server's MD5; matching parts add their size to the offset,
     * and the first mismatch stops the scan. Reads are 4096-byte chunks plus a remainder, so a
     * partSize of 10000 gives 2 chunks and 1808 bytes. An IO error or a missing MD5 algorithm
     * returns 0, a full restart.
     */
    private long getFirstUploadPos(UploadedInfo info) throws FileNotFoundException {
        File file = new File(mFilePath);
        if (!file.exists()) {
            throw new FileNotFoundException(mFilePath);
        }

        long pos = 0;
        FileInputStream filestream = null;
        BufferedInputStream fileInputStream = null;
        try {
            filestream = new FileInputStream(file);
            fileInputStream = new BufferedInputStream(filestream);
            for (UploadedPart part : info.parts) {
                int size = 0;
                MessageDigest digest = MessageDigest.getInstance("md5");
                int r;
                byte[] buf = new byte[4096];
                int t = part.partSize / buf.length;
                int e = part.partSize % buf.length;
                for (int i = 0; i < t; i++) {
                    r = fileInputStream.read(buf, 0, buf.length);
                    if (r != -1) {
                        digest.update(buf, 0, r);
                        size += r;
                    }
                }
                r = fileInputStream.read(buf, 0, e);
                if (r != -1) {
                    digest.update(buf, 0, e);
                    size += e;
                }
                String md5 = FileUtil.md5BytesToString(digest.digest());
                if (md5.equalsIgnoreCase(part.md5)) {
                    pos += size;
                } else {
                    break;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            pos = 0;
        } catch (IOException e) {
            pos = 0;
        }  finally {
            IOUtils.closeQuietly(filestream);
            IOUtils.closeQuietly(fileInputStream);
        }

        return pos;
    }
}
