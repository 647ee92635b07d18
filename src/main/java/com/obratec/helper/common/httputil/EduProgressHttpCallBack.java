/*
 * Shows a ProgressLoadingDialog for the life of a request: onStart creates and shows a new dialog
 * on the given Activity, and onComplete dismisses it. The result hooks stay abstract as in
 * EduHttpCallBack.
 */
package com.obratec.helper.common.httputil;

import android.app.Activity;

import com.elderix.libbase.utils.ProgressLoadingDialog;

/**
 * 网络回调，网络开始和结束有dialog显示
 * @param <T>
 */
public abstract class EduProgressHttpCallBack<T> extends EduHttpCallBack<T> {

    private Activity mContext;
    private ProgressLoadingDialog mProgressDialog;

    public EduProgressHttpCallBack(Activity context) {
        mContext = context;
    }

    /**
     * 显示对话框
     */
    private void showProgress() {
        // Any earlier dialog is dismissed first so that a restarted callback does not stack two
        // dialogs; only the newest one is kept in the field.
        hideDialogLoading();
        mProgressDialog = new ProgressLoadingDialog(mContext);
        mProgressDialog.show();
    }

    /**
     * 取消对话框显示
     */
    private void dismissProgress() {
        hideDialogLoading();
    }


    @Override
    public void onStart() {
        showProgress() ;
    }

    @Override
    public void onComplete() {
        dismissProgress() ;
    }

    /**
     * 隐藏对话框
     */
    public void hideDialogLoading() {
        // Does nothing when no dialog was created or it is already hidden, so repeated calls are
        // harmless.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
