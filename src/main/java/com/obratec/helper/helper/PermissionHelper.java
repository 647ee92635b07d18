/*
 * Wraps PermissionUtils in named requests for fixed sets of permission groups. Every request ends
 * in the private four-argument request. There, a rationale prompt goes through DialogHelper and a
 * full grant calls the granted listener. A denial calls the denied listener, unless some
 * permission was denied forever; then the app-settings dialog is shown instead and the denied
 * listener is not called. Only the splash and phone requests pass an app-settings cancel listener;
 * the others pass null.
 */
package com.obratec.helper.helper;

import android.Manifest;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;

import java.util.List;

/**
 * 权限申请帮助类
 */
public class PermissionHelper {

    public static void requestSplashPermissions(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener,
                                                OnAppSettingDialogCancelListener appSettingCancelListener) {
        // The three groups are asked for in one request, so onGranted fires only once all of them
        // are granted.
        request(grantedListener, deniedListener, appSettingCancelListener, Manifest.permission_group.PHONE, Manifest.permission_group.LOCATION,
                Manifest.permission_group.STORAGE);
    }

    public static void requestCamera(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener) {
        request(grantedListener, deniedListener, Manifest.permission_group.CAMERA);
    }

    public static void requestStorageAndLocation(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener) {
        request(grantedListener, deniedListener, Manifest.permission_group.STORAGE, Manifest.permission_group.LOCATION);
    }

    public static void requestStorageAndCamera(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener) {
        request(grantedListener, deniedListener, Manifest.permission_group.STORAGE, Manifest.permission_group.CAMERA);
    }

    public static void requestStorageAndCameraAndRecord(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener) {
        request(grantedListener, deniedListener, Manifest.permission_group.STORAGE, Manifest.permission_group.CAMERA,Manifest.permission_group.MICROPHONE);
    }

    public static void requestStorage(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener) {
        request(grantedListener, deniedListener, Manifest.permission_group.STORAGE);
    }

    public static void requestPhone(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener,
                                    OnAppSettingDialogCancelListener appSettingCancelListener) {
        request(grantedListener, deniedListener, appSettingCancelListener, Manifest.permission_group.PHONE);
    }

    public static void requestAudio(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener) {
        // The varargs mix a group name with a single permission name; both are passed to
        // PermissionUtils as they are.
        request(grantedListener, deniedListener, Manifest.permission_group.MICROPHONE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    private static void request(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener, String... permission) {
        // A null cancel listener means Cancel in the app-settings dialog only closes it.
        request(grantedListener, deniedListener, null, permission);
    }

    private static void request(OnPermissionGrantedListener grantedListener, OnPermissionDeniedListener deniedListener,
                                OnAppSettingDialogCancelListener appSettingCancelListener, String... permission) {
        PermissionUtils.permission(permission)
                .rationale((activity, shouldRequest) -> DialogHelper.showRationaleDialog(shouldRequest))
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        LogUtils.d(permissionsGranted);
                        // grantedListener must be non-null here; it is called without a check.
                        grantedListener.onPermissionGranted();
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        LogUtils.d(permissionsDeniedForever, permissionsDenied);
                        // Forever denials take priority. With forever=[CAMERA] and denied=[CAMERA,
                        // STORAGE], only the settings dialog appears and deniedListener is not
                        // called.
                        if (!permissionsDeniedForever.isEmpty()) {
                            DialogHelper.showOpenAppSettingDialog(appSettingCancelListener);
                            return;
                        }
                        // Reached only when every refusal can still be asked again; deniedListener
                        // must be non-null.
                        deniedListener.onPermissionDenied();
                    }
                })
                .request();
    }

    public interface OnPermissionGrantedListener {
        void onPermissionGranted();
    }

    public interface OnPermissionDeniedListener {
        void onPermissionDenied();
    }

    /**
     * Called when the user presses Cancel in the app-settings dialog.
     */
    public interface OnAppSettingDialogCancelListener {
        void onAppSettingCancel();
    }
}
