/*
 * Shows a sign-out confirmation on the account activity as soon as it is constructed. On OK, it
 * runs the sign-out protocol on a thread registered with that activity while a progress layer is
 * shown. On a zero result the completion opens the sign-in screen, passing the email or number
 * along. Any other result is handed to the activity's exception handling. In both cases the
 * activity then finishes.
 */
package com.torlaren.minhang.yuan.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.db.DatabaseHelper;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.AccountProtocol;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.AccountManageActivity;
import com.torlaren.minhang.yuan.ui.activity.SignInActivity;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.UiUtils;

public class SignoutDialog {
    private AccountManageActivity mActicity;
    private Dialog dialog;
    private String mEmailOrNum;
    public SignoutDialog(AccountManageActivity activity,String emailOrNum){
        mActicity = activity;
        mEmailOrNum = emailOrNum;
        UiUtils.showDialog(mActicity, mActicity.getString(R.string.menu_alert_sign_out_title), 
                mActicity.getString(R.string.menu_alert_sign_out_content), 
                R.string.app_ok, R.string.app_cancel, new AppDialog.OnClickListener() {
                    @Override
                    public void onDialogClick(int nButtonId) {
                        // Only the positive button signs out; cancel does nothing.
                        if(nButtonId == DialogInterface.BUTTON_POSITIVE){
                            signOut();
                        }
                    }
                });
    }
    private void signOut() {
                mActicity.showProgressLayer(mActicity.getString(R.string.processing_sign_out));
                // The completion is created with clearDb false, so local user data is kept on
                // sign-out.
                mActicity.registerThread(TaskUtil.executeProtocol(AccountProtocol.signOut(), 
                        new SignOutOrLeaveOnCompletion(false)));
            }
    private class SignOutOrLeaveOnCompletion implements TaskUtil.ProtocolCompletion {
        private boolean clearDb;
        
        public SignOutOrLeaveOnCompletion(boolean clearDb) {
            this.clearDb = clearDb;
        }
        
        @Override
        public void onComplete(int ret, HztException ex) {
            mActicity.closeProgressLayer();

            // Zero is the success code; any other value goes to onException with the
            // sign-out-failed message.
            if (ret == 0) {
                if (clearDb) {
                    DatabaseHelper.cleanUserData();
                }
                
                Intent intent = new Intent(HztApp.context, SignInActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.flag", true);
                // The email or number extra is added only when it is non-null and non-empty.
                if (mEmailOrNum != null && mEmailOrNum.length() > 0) {
                    intent.putExtra("com.torlaren.minhang.yuan.String", mEmailOrNum);
                }
                // CLEAR_TOP removes activities above an existing sign-in screen instead of
                // stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                mActicity.startActivity(intent);
            } else {
                mActicity.onException(ret, ex, R.string.sign_out_failed);
            }

            // Runs after both success and failure, so the account screen closes either way.
            mActicity.finish();
        }
    }
}
