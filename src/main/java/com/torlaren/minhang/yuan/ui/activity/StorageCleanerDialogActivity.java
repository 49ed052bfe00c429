/*
 * Shows a confirmation dialog as soon as the screen opens, after first cancelling the low-storage
 * notification. On OK it starts cleaning all cached files through StorageCleanHelper, with a
 * progress bar tied to the returned task thread. The mCleaning flag is set only when a cleaning
 * task was started, and it stops the dismiss listener from finishing the activity while cleaning
 * runs. When cleaning completes, the cleaning listener closes the progress bar, dismisses the
 * dialog and finishes the activity; Cancel or any other dismissal before cleaning finishes it at
 * once.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.NotificationUtil;
import com.torlaren.minhang.yuan.util.StorageCleanHelper;

public class StorageCleanerDialogActivity extends BaseActivity
{
    private static final int DIALOG_ID_CLEAN_STORAGE = 11;

    /**
     * Set only after a cleaning task thread was returned and never cleared, so once cleaning has
     * started, dismissals stop finishing the activity through the dismiss listener.
     */
    private volatile boolean mCleaning;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_chooser_activity);
        // The notification is cancelled whether or not the user goes on to confirm the cleaning.
        NotificationUtil.cancelStorageRunningLowNotification();
        // showDialog builds the dialog through onCreateDialog below the first time this id is
        // used.
        showDialog(DIALOG_ID_CLEAN_STORAGE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_ID_CLEAN_STORAGE:
        {
            dialog = new AlertDialog.Builder(StorageCleanerDialogActivity.this).setMessage(
                    R.string.storage_clean_confirmation).setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, int which)
                        {
                            // When cleaning finishes, the listener dismisses the dialog and
                            // finishes this activity.
                            TaskUtil.TaskThread taskThread = StorageCleanHelper.cleanAllCachedFiles(0,
                                    new StorageCleanHelper.OnStorageCleanedListener()
                                    {
                                        @Override
                                        public void onStorageCleaned()
                                        {
                                            closeProgressBar();
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            // The OK button dismisses the dialog itself after this handler
                            // returns, so mCleaning has to be set here first; a null thread leaves
                            // it false and that dismissal finishes the activity.
                            if (taskThread != null)
                            {
                                mCleaning = true;
                                startProgressBar(R.string.storage_cleaning_processing, taskThread);
                            }
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }).create();
            // Every dismissal ends the activity, except while cleaning runs, so this screen
            // only stays open without its dialog until cleaning finishes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (!mCleaning)
                    {
                        StorageCleanerDialogActivity.this.finish();
                    }
                }
            });
            break;
        }
        default:
        {
            // Any other id falls back to the base activity's dialogs.
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }
}
