/*
 * Downloads a URL to a local file with resume support and without authentication. Bytes go into a
 * sibling ".dltmp" file: the constructor measures that file to choose the Range start,
 * handleHeaders reads the server's Content-Range to learn the real start and the total size, and
 * handleResponse writes the body at that offset through saveFile. When the temp file reaches the
 * reported total, or when the server sent no Content-Range, the temp file replaces the destination
 * and onDownloadDone is called. Otherwise the recorded write error or an IOException is thrown,
 * and the temp file stays for the next attempt.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.net.HttpHelper;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class DownloadProtocol extends AbstractProtocol {
    private static final String TAG = DownloadProtocol.class.getSimpleName();

    private long mLocalStartPos;
    /**
     * Offset the server actually starts from, taken from Content-Range; it stays 0 when no such
     * header arrives, so writing then starts at the file's beginning.
     */
    private long mRealStartPos;
    private Pattern mContentRangeValuePattern = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private String mUrl;
    private String mLocalPath;
    private String mTempFilePath;
    private ProgressListener mDownloadProgressListener;
    /**
     * Error caught while writing the body; saveFile records it instead of throwing, so that
     * handleResponse can decide whether to rethrow it.
     */
    private HztException mException;
    private long mTotalSize;
    private long downloadedSize;

    public DownloadProtocol(String url, String localFilePath) {
        super();
        needAuth = false;
        resumable = true;
        method = Method.GET;
        mUrl = url;
        mLocalPath = localFilePath;
        mTempFilePath = getTempFileName(localFilePath);
        mDownloadProgressListener = null;
        mTotalSize = 0;
        ensureTempFile();
    }

    protected void onDownloadDone(String filePath) {

    }

    public DownloadProtocol(String url, String localFilePath, ProgressListener listener) {
        this(url, localFilePath);
        mDownloadProgressListener = listener;
    }

    private void ensureTempFile() {
        File tmpFile = new File(mTempFilePath);
        if (tmpFile.exists()) {
            // Steps back 1024 bytes from the end, so the last kilobyte already saved is requested
            // again and overwritten; a 5000-byte temp file gives a start of 3976, and one under
            // 1024 bytes gives 0.
            mLocalStartPos = tmpFile.length() - 1024;
            if (mLocalStartPos < 0) {
                mLocalStartPos = 0;
            }
        } else {
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                // A first failure is treated as a missing parent folder; the folder is created and
                // the file creation retried once.
                tmpFile.getParentFile().mkdirs();
                try {
                    tmpFile.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            mLocalStartPos = 0;
        }
    }

    @Override
    protected String getURL() {
        return mUrl;
    }

    @Override
    protected void getHeaders(Map<String, String> headers) {
        String rangeValue = "bytes=" + mLocalStartPos + "-";
        LogUtils.i("Range" + rangeValue);
        headers.put("Range", rangeValue);
    }

    @Override
    protected void handleHeaders(Header[] headers) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("Content-Range")) {
                String headerValue = header.getValue();
                LogUtils.i("Header:" + header.toString() + "Value:" + headerValue);
                Matcher m = mContentRangeValuePattern.matcher(headerValue);

                // For "bytes 3976-9999/10000" this sets the real start to 3976 and the total to
                // 10000; the end value is only logged.
                if (m.find()) {
                    MatchResult result = m.toMatchResult();
                    String start = result.group(1);
                    String end = result.group(2);
                    String total = result.group(3);

                    mRealStartPos = Long.parseLong(start);
                    mTotalSize = Long.parseLong(total);

                    LogUtils.i("handleHeaders, s " + start + "; e " + end + "; total: " + total);
                }
            }
        }
    }

    @Override
    public void execute() throws Exception {
        try {
            super.execute();
        } catch (HztException e) {
            throw e;
        }
    }

    @Override
    protected void handleResponse(InputStream responseStream) throws Exception {
        String tag = TAG + "-" + httpHelper.hashCode();

        if (responseStream != null) {
            checkCancel();
            downloadedSize = saveFile(responseStream, mTempFilePath);
            File dstFile = new File(mLocalPath);
            File tmpFile = new File(mTempFilePath);
            long tmpSize = 0;
            if (tmpFile.exists()) {
                tmpSize = tmpFile.length();
            }
            LogUtils.d(tag, "Downloaded: " + downloadedSize + "B, tempFileSize: " + tmpSize + "B, Total: " + mTotalSize + "B");
            if (mTotalSize != 0) {
                // An exact size match is the completion test; a temp file shorter or longer than
                // the total is reported as incomplete.
                if (tmpSize == mTotalSize) {
                    if (dstFile.exists()) {
                        dstFile.delete();
                    }
                    tmpFile.renameTo(dstFile);
                    onDownloadDone(mLocalPath);
                } else {
                    if (mException != null) {
                        throw mException;
                    }
                    throw new IOException("Incomplete download: " + tmpSize + "B of " + mTotalSize + "B");
                }
            } else {
                // Without a range the body was written from offset 0, so it is accepted whole
                // unless a write error was recorded, in which case the partial temp file is
                // deleted.
                LogUtils.d(TAG, "Range is not supported");
                if (mException != null) {
                    tmpFile.delete();
                    throw mException;
                }
                if (dstFile.exists()) {
                    dstFile.delete();
                }
                tmpFile.renameTo(dstFile);
                onDownloadDone(mLocalPath);
            }
        }
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public String getTempFileName() {
        return mTempFilePath;
    }

    private long saveFile(InputStream inputStream, String fileName) {
        long totalDownload = 0;
        long total = 0;
        RandomAccessFile rafile = null;

        if (mTotalSize != 0) {
            total = mTotalSize;
        } else {
            total = contentLength;
        }
        LogUtils.i("total: " + total);

        try {
            File file = new File(fileName);
            try {
                // "rwd" writes file content synchronously to the storage device on each write.
                rafile = new RandomAccessFile(file, "rwd");
            } catch (FileNotFoundException e) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                rafile = new RandomAccessFile(file, "rwd");
            }
            // Writing resumes at the server's start, not at the requested one, so the file stays
            // aligned with the bytes actually received.
            rafile.seek(mRealStartPos);
            byte[] buf = new byte[4096];
            int c;
            while ((c = inputStream.read(buf)) != -1) {
                rafile.write(buf, 0, c);
                totalDownload += c;

                if (mDownloadProgressListener != null) {
                    // The percentage includes bytes saved before this request: with start 3976,
                    // 2024 new bytes and total 10000 it reports 60.
                    int percent = (int) ((mRealStartPos + totalDownload) * 100 / total);
                    mDownloadProgressListener.onProgressChanged(percent);
                }
            }
        } catch (Exception e) {
            // The error is classified using whether the request was aborted, then kept for
            // handleResponse rather than thrown.
            mException = HttpHelper.classifyException(httpHelper.isAborted(), e);
        } finally {
            // close fd
            try {
                if (rafile != null) {
                    rafile.close();
                }
                inputStream.close();
            } catch (Exception e) {
            }
        }
        return totalDownload;
    }

    private String getTempFileName(String dstFilePath) {
        return dstFilePath + ".dltmp";
    }

    @Override
    protected void getParams(Map<String, Object> param) {

    }

}
