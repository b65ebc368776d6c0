/*
 * Lets the user take or pick an image, crops it to a 128 by 128 square, uploads it, and returns
 * the server's answer to the caller through setResult. initData asks for camera and storage
 * permissions, and initViews shows a PicturePickerDialog. Choosing a source before permission is
 * granted asks again instead of opening the source. Results arrive in onActivityResult under 4097
 * (gallery), 4098 (camera) and 4099 (crop): each of the first two starts a crop into a new
 * MediaStore entry held in cropUri, and a finished crop is uploaded. Cancelling the dialog, a
 * non-OK result and most failures along the way finish the activity.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.ProgressDialogCallback;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.update.PicturePickerDialog;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.SDUtils;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.util.UriUtil;

import java.io.File;
import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 选择图片的Activity
 */
public class SelectImageAct extends BaseMvpActivity {

    private static final String logTag = SelectImageAct.class.getSimpleName();

    /**
     * 图片选择器对话框
     */
    private PicturePickerDialog imageSourceDialog;

    /**
     * 拍照照片url
     */
    private Uri cameraUri;

    /**
     * 裁剪图片url
     */
    private Uri cropUri;

    /**
     * 返回的图片Path
     */
    private String photoPath;
    /*
    权限请求
    */
    private final int requestCode = 256;
    /*
    储存权限
    */
    private Boolean permissionGranted = false;

    /**
     * 创建presenter
     */
    @Override
    public BasePresenter createPresenter() {
        return goBack();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Permission is requested as soon as the activity starts, before the picker appears, so a
        // user who grants it can use either source straight away.
        requestStoragePermission();
    }

    @Override
    protected void initViews() {
        // The picker dialog is the entry point of the whole flow; its callbacks decide between
        // camera, gallery and closing.
        openAppSettings();
    }

    @Override
    protected void bindEvents() {
    }

    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    public void openAppSettings() {
        imageSourceDialog = new PicturePickerDialog(this);
        imageSourceDialog.showWithListener(new PicturePickerDialog.PicturePickerListener() {
            @Override
            public void onPhotograph() {
                // permissionGranted is only set by onPermissionGranted for code 256. Until then,
                // choosing a source re-requests permission, and the user has to choose again after
                // granting it.
                if (!permissionGranted) requestStoragePermission();
                else openCamera();
            }

            @Override
            public void onChooseAlbum() {
                if (!permissionGranted) requestStoragePermission();
                else openGallery();
            }

            @Override
            public void onCancel() {
                // Cancelling or touching outside the dialog ends the activity without setting any
                // result.
                finishActivity();
            }

            @Override
            public void onOutsideTouch() {
                finishActivity();
            }
        });
    }

    /*
  * 请求相机权限
  * 因为是写入数据，还有读取  就将读写权限一次性请求下
  * */
    private void requestStoragePermission() {
        // The code is the requestCode field, 256, which is the value onPermissionGranted switches
        // on.
        checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 256:
                // Only code 256 sets the flag; any other code falls through the switch with no
                // effect.
                permissionGranted = true;
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        // A denial only shows a toast. permissionGranted stays false, so the next source choice
        // asks again.
        ToastUtil.showCenter(this, R.string.request_permission);
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        //存储卡可用时才拍照
        if (SDUtils.getSDUtils().sdState) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // The empty ContentValues insert creates a new MediaStore image entry, and the camera
            // writes the photo into it. The Uri is kept in cameraUri because the capture result is
            // not read for it. When the storage check fails, nothing is launched and no result
            // arrives.
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // 4098 routes the capture result to the camera case of onActivityResult.
            startActivityForResult(camera, 4098);
        }
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setAction(Intent.ACTION_PICK);
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // ACTION_PICK on the external images collection returns the chosen image's Uri through
        // getData under code 4097.
        startActivityForResult(openAlbumIntent, 4097);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK finishes the activity, including a cancelled camera,
        // gallery or crop. super is still called afterwards in both branches.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 4097://相册

                    Uri uri = data.getData();
                    LogUtils.logE(logTag, "相册: uri = " + uri);

                    if (uri != null) {
                        // Both sources use the same size, 128, so the crop yields a 128 by 128
                        // image.
                        startCrop(uri, 128);
                    } else {
                        ToastUtil.show(this, "选择图片文件出错");
                        finish();
                    }
                    break;

                case 4098://拍照

                    LogUtils.logE(logTag, "拍照: data = " + data);

                    // The photo is at the Uri created in openCamera, so the returned data is only
                    // logged.
                    if (cameraUri != null) {
                        startCrop(cameraUri, 128);
                    } else {
                        ToastUtil.show(this, "图片文件出错");
                        finish();
                    }
                    break;
                case 4099://截图成功

                    // startCrop set cropUri before launching the crop, and the cropped image is
                    // written there.
                    if (cropUri != null) {
                        uploadImage(cropUri);
                    } else {
                        ToastUtil.show(this, "截取图片出错");
                        finish();
                    }
                    break;
            }
        } else finishActivity();
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 上传照片
     *
     * @param imageUri 选择好的本地图片Uri
     */
    private void uploadImage(Uri imageUri) {
        // UriUtil turns the content Uri into a file path. Only paths ending in .png, .PNG, .jpg or
        // .JPG are uploaded; for example, a path ending in ".jpeg" or ".Jpg" fails the check and
        // finishes the activity.
        photoPath = UriUtil.getPath(this, imageUri);
        if (photoPath != null && (photoPath.endsWith(".png") || photoPath.endsWith(".PNG") || photoPath.endsWith(
                ".jpg") || photoPath.endsWith(".JPG"))) {
            String UploadImg = UrlBean.getInstance().uploadImg_POST();
            // Signed common parameters from RequestParams travel with the file, which is sent
            // under the form field "file".
            HashMap<String, String> par = RequestParams.getInstance().getSignedParams();
            File file = new File(photoPath);
            HttpClient.getInstance().uploadFile(UploadImg, 2, "file", file, par, new ProgressDialogCallback
                    (SelectImageAct.this) {
                @Override
                public void onResponse(Object response, int id) {
                    // The response object is cast to String and handed to handleResponse, which
                    // calls the base onResponse itself.
                    String result = ((String) response);
                    handleResponse(result, id);
                }

                @Override
                public void onError(String errorInfo, int id) {
                    // After the base class handles the error, the activity closes without setting
                    // a result; onFailure below does the same.
                    super.onError(errorInfo, id);
                    finish();
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    super.onFailure(call, e, id);
                    finish();
                }

                public void handleResponse(String response, int id) {
                    super.onResponse(response, id);
                    LogUtils.logE(logTag, "提交图片返回的数据" + response);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        // optBoolean yields false when "result" is missing or cannot be read as a
                        // boolean, so such a reply takes the failure branch.
                        boolean resultBoolean = jsonObject.optBoolean("result");
                        Intent cameraIntent = new Intent();
                        if (resultBoolean) {
                            // On success the caller gets the server's "url" under "response" and
                            // the local photoPath, with RESULT_OK.
                            cameraIntent.putExtra("response", jsonObject.optString("url"));
                            cameraIntent.putExtra("photoPath", photoPath);
                            setResult(Activity.RESULT_OK, cameraIntent);
                            finish();
                        } else {
                            cameraIntent.putExtra("photoPath", jsonObject.optString("error"));
                            // On failure the server's "error" text comes back under the same
                            // "photoPath" key with result code -1000, so a caller must check the
                            // code before reading that extra.
                            setResult(-1000, cameraIntent);
                            finish();
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON finishes the activity without setting a
                        // result.
                        e.printStackTrace();
                        finishActivity();
                    }
                }
            });
        } else {
            finishActivity();
        }
    }

    /**
     * 裁剪图片方法实现
     */
    private void startCrop(Uri uri, int cropImgSize) {
        // Asks a crop activity for a 1:1 aspect at the given output size. Because return-data is
        // false, the result is written to a new MediaStore entry instead of being returned as a
        // bitmap.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", cropImgSize);
        intent.putExtra("outputY", cropImgSize);
        ContentValues values = new ContentValues();
        // A fresh entry is created for every crop and kept in cropUri for the 4099 case.
        cropUri = getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("return-data", false);
        // The format is passed as the enum's name, "JPEG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 4099);
    }

    /**
     * 完成当前activity
     */
    private void finishActivity() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed, and the reference is
        // then dropped.
        if (imageSourceDialog != null && imageSourceDialog.isShowing()) {
            imageSourceDialog.dismiss();
        }
        imageSourceDialog = null;
    }
}
