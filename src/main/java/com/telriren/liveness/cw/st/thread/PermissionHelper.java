/*
 * Runs a runtime permission request for one activity. requestPermissions calls onPermissionSuccess
 * at once when everything is already granted; otherwise it asks the system for the missing
 * permissions. The activity must pass its onRequestPermissionsResult to this helper, which matches
 * the answer against the stored request code and turns it into a success or fail callback.
 */
package com.telriren.liveness.cw.st.thread;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper{
    /**
     * Only the latest code is kept, so a result for an earlier request is ignored.
     */
    private int requestCode;
    private final Activity activity;
    private final PermissionCallback callback;

    public interface PermissionCallback {
        void onPermissionSuccess(int requestCode);
        void onPermissionFail(int requestCode);
    }

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        this.requestCode = requestCode;
        // In this branch the callback fires synchronously inside this call.
        if(hasAllPermissions(permissions)){
            if(callback!=null){
                callback.onPermissionSuccess(requestCode);
            }
        } else {
            List<String> deniedPermissions = getDeniedPermissions(permissions);
            // Only the missing permissions are asked for, and the answer for all of them together
            // decides success.
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        }
    }

    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for(String permission:permissions){
            // A permission is asked for again when it is not granted, or when the system says a
            // rationale should be shown.
            if(ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)){
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }
    private boolean hasAllPermissions(String[] permissions){
        // Below API 23 permissions are granted at install time, so all count as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for(String permission:permissions){
            if(ContextCompat.checkSelfPermission(activity,permission)!=PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    private boolean allGranted(int[] grantResults){
        // An empty result means the request was interrupted, which counts as a failure.
        if (grantResults.length == 0) {
            return false;
        }
        for(int item:grantResults){
            if(item != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another code, or with no callback set, produce no call.
        if(callback!=null && requestCode==this.requestCode){
            if(allGranted(grantResults)){
                callback.onPermissionSuccess(requestCode);
            }else{
                callback.onPermissionFail(requestCode);
            }
        }
    }
}
