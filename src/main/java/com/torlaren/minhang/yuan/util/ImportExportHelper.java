/*
 * Copies the app's private data folder to and from a folder on external storage, and reports
 * whether import or export is switched on by marker files. init builds both paths once from the
 * Context and must run before export, importFromDefault or importFrom, which read those static
 * paths; until then the paths are null. The copy is delegated to FileUtil.copyRecursively, called
 * with the destination first and the source second.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 本类完成用户数据的导入导出功能
 *
 */
public class ImportExportHelper {
  public static String dataDirectory;
  private static String exportDir;
  private static boolean isInitialized = false;
  
  public static void init(Context context){
    if(! isInitialized){
      // Environment.getDataDirectory() is /data, so this gives /data/data/<package>/ with a
      // trailing separator.
      dataDirectory = Environment.getDataDirectory().getAbsolutePath() + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
      exportDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HztDataExported" + File.separator;
      
      isInitialized = true;
    }
  }
  
  /**
   * use default export directory
   */
  public static boolean export(){
    Calendar cal = Calendar.getInstance();
    String date = new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
    
    // Each export goes to a new sibling path: exportDir plus "_" and a 14-digit yyyyMMddHHmmss
    // timestamp, so exports made in different seconds get different folders.
    String exportTo = exportDir + "_" + date;
    
    return FileUtil.copyRecursively(exportTo, dataDirectory);
  }
  
  /**
   * use default import source
   */
  public static boolean importFromDefault(){
    // Reads from a fixed folder name under the export root.
    String from = exportDir + File.separator + "exported000";
    return importFrom(from);
  }
  
  public static boolean importFrom(String importFrom){
    boolean ret = false;
    
    File from = new File(importFrom);
    // Copies only when the source exists and is a directory. Otherwise it logs and returns false
    // without touching app data.
    if(from.exists() && from.isDirectory()){
      
      ret = FileUtil.copyRecursively(dataDirectory, importFrom);
      
    }else{
      Log.d("IMPORT", "Cannot import because " + importFrom + " + is not a directory or it does not exist.");
    }
    return ret;
  }
  
  public static boolean isExportEnabled(){
    // Export is switched on just by the presence of a file named exportable in the app data
    // folder. Its contents are not read, and init is not needed.
    File switcher = new File(StorageUtil.getAppDataFolder() + "exportable");
    return switcher.exists();
  }
  
  public static boolean isImportEnabled(){
    // Import is switched on the same way, by a file named importable.
    File switcher = new File(StorageUtil.getAppDataFolder() + "importable");
    return switcher.exists();
  }
}
