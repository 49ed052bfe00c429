/*
 * Singleton MediaManager subclass that supplies audio settings: an Audio cache subdirectory, the
 * .amr suffix and a temporary file name.
 */
package com.torlaren.minhang.yuan.system;

import java.io.File;

public class AudioManager extends MediaManager {

    private static AudioManager mInstance = new AudioManager();

    public static AudioManager getInstance() {
        return mInstance;
    }

    protected AudioManager() {
    }

    @Override
    protected String getCacheDirName() {
        return File.separator + "Audio";
    }

    @Override
    protected String getFileSuffixName() {
        return ".amr";
    }

    @Override
    protected String getTempFileName(String filename) {
        // A null name becomes a timestamped name, e.g. temp_record_1234.amr; any other name is
        // returned unchanged.
        if (filename == null)
            return "temp_record_" + System.currentTimeMillis() + ".amr";
        return filename;
    }
}
