/*
 * Serves a Cordova request for a picture from the camera or the gallery and answers with the image
 * Base64-encoded in a JSON object. execute stores the options and the callback in fields, starts
 * the matching activity and keeps the callback open. onActivityResult, keyed by the same flag
 * constants, then returns the image directly or routes it through ImageCropActivity and returns
 * the cropped file. Options and callback live in fields, so each call overwrites the previous one
 * and results go to the latest callback.
 */
package com.velneto.app.plugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.velneto.app.util.CommUtils;
import com.velneto.app.util.ImageUtil;
import com.velneto.app.util.UriUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择图片
 * <p>
 * {"source":"1","width":"1024","height":"1024","size":"0.2","mime":"png/jpg/jpeg",data:"B4SLDJK"}
 * <p>
 * source : 0 ---- camera  1 ---- photo
 */
public class PicturePlugin extends CordovaPlugin {

    /**
     * Intent extra keys shared with ImageCropActivity, which reads them with the NORMAL_ values as
     * defaults.
     */
    public static final String TAG_HEIGHT = "HEIGHT";
    public static final String TAG_WIDTH = "WIDTH";
    public static final String TAG_COMPRESS = "TAG_COMPRESS";
    private final String TAG = PicturePlugin.class.getName();
    /**
     * These values serve both as "source" argument codes and as activity request codes, so
     * onActivityResult can tell the results apart.
     */
    private final int FLAG_CAMERA = 0;
    private final int FLAG_PHOTO = 1;
    private final int FLAG_IMAGE_CAPTURE_CROP = 2;
    public static final int NORMAL_WIDTH = 800;
    public static final int NORMAL_HEIGHT = 600;
    public static final int NORMAL_COMPRESS = 100;

    /**
     * Options from the last execute; they persist across calls.
     */
    private boolean isCrop = false;
    private int width;
    private int height;
    private int compress = 100;
    private int source;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        Log.i(TAG, "args ==" + args);
        try {
            //获取参数
            JSONObject arg_object = args.getJSONObject(0);
            // getString and getInt throw JSONException for a missing key, which skips the
            // remaining fields and leaves their values from the previous call.
            source = arg_object.getInt("source");
            // Boolean.valueOf is true only for "true" in any letter case; any other text means no
            // crop.
            isCrop = Boolean.valueOf(arg_object.getString("crop"));
            //宽
            width = TextUtils.isEmpty(arg_object.getString("width")) ? 0 : Integer.valueOf(arg_object.getString("width"));
            //高
            height = TextUtils.isEmpty(arg_object.getString("height")) ? 0 : Integer.valueOf(arg_object.getString("height"));
            //压缩率%
            compress = TextUtils.isEmpty(arg_object.getString("compress")) ? 100 : (int) (Float.valueOf(arg_object.getString("compress")) * 100);

        } catch (NumberFormatException e) {
            // A non-numeric width, height or compress lands here, and the fields after it keep
            // their old values.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //选择图片
        if (source == FLAG_PHOTO) {
            // 选择本地图片
            doSelectImageFromLocal(FLAG_PHOTO);
        } else if (source == FLAG_CAMERA) {
            // 拍照
            doTakePhoto(FLAG_CAMERA);
        }
        //保存方法引用,准备返回Cordova
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // NO_RESULT with keepCallback leaves the JavaScript callback open so onActivityResult can
        // later call success or error on it; a source other than 0 or 1 starts no activity.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed activities are ignored, so the callback gets no answer for them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FLAG_CAMERA: { // 拍照
                    // The camera wrote to the temporary file given in doTakePhoto, so the image is
                    // read from that file rather than from the returned intent.
                    Uri uri = Uri.fromFile(ImageUtil.getTakePhotoTempFile());
                    if (isCrop) {
                        cropImageUri(uri);
                    } else {
                        ImageCallback(uri);
                    }
                    break;
                }
                case FLAG_PHOTO: { // 图库
                    Uri uri = intent.getData();
                    if (isCrop) {
                        cropImageUri(uri);
                    } else {
                        ImageCallback(uri);
                    }
                    break;
                }
                case FLAG_IMAGE_CAPTURE_CROP: {  // 裁剪
                    try {
                        // The crop activity returns the saved file's path in "data", and the file
                        // is decoded again to build the reply.
                        String path = intent.getStringExtra("data");
                        FileInputStream stream = new FileInputStream(path);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                        ImageCallback(bitmap, path);
                    } catch (IOException e) {
                        // A failed read is only printed, and no reply is sent.
                        e.printStackTrace();
                    }
                    break;
                }
            }

        }
    }

    /**
     * 启动相机进行拍照
     *
     * @param flag
     */
    private void doTakePhoto(int flag) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = ImageUtil.getTakePhotoTempFile();
        // With EXTRA_OUTPUT the camera saves the full image to this file instead of returning a
        // thumbnail. From Android 7.0 a file: Uri may not leave the app, so it goes as content:.
        Uri output = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(cordova.getActivity(),
                CommUtils.getPackageName(cordova.getActivity()) + ".fileprovider", photo) : Uri.fromFile(photo);
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException; this flag lets the camera app write through the content
        // Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        cordova.startActivityForResult(this, intent, flag);
    }

    /**
     * 选择本地图片
     */
    private void doSelectImageFromLocal(int flag) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The gallery's pick arrives in onActivityResult as intent.getData().
        Intent wrapperIntent = Intent.createChooser(intent, "选择图片");
        cordova.startActivityForResult(this, wrapperIntent, flag);
    }

    /**
     * 进行裁剪
     *
     * @param uri
     */
    private void cropImageUri(Uri uri) {
        Intent intent = new Intent(cordova.getActivity(), ImageCropActivity.class);
        intent.setData(uri);
        intent.putExtra(TAG_HEIGHT, height);
        intent.putExtra(TAG_WIDTH, width);
        intent.putExtra(TAG_COMPRESS, compress);
        // Results arrive under FLAG_IMAGE_CAPTURE_CROP. All three extras are set here, so
        // ImageCropActivity's defaults don't apply; compress is the fraction times 100, e.g. "0.2"
        // gives 20 and an empty string gives 100.
        cordova.startActivityForResult(this, intent, FLAG_IMAGE_CAPTURE_CROP);
    }

    /**
     * 图片回调
     *
     * @param uri
     */
    private void ImageCallback(Uri uri) {
        Bitmap bitmap = null;
        try {
            // A failed load leaves bitmap null, which the two-argument overload turns into an
            // error reply.
            bitmap = MediaStore.Images.Media.getBitmap(cordova.getActivity().getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageCallback(bitmap, UriUtil.getPath(cordova.getActivity(), uri));
    }

    /**
     * 图片回调
     *
     * @param bitmap
     * @param path
     */
    private void ImageCallback(Bitmap bitmap, String path) {
        // Exactly one reply is sent: error for a null bitmap, success otherwise.
        if (bitmap == null) {
            callbackContext.error("图片获取失败！");
        } else {
            CallbackBean callbackData = new CallbackBean();
            callbackData.setData(ImageUtil.FileToBase64(bitmap));
            // Width and height are the values requested in execute, not the bitmap's own size.
            callbackData.setHeight(height);
            callbackData.setWidth(width);
            callbackData.setSource(path);
            //返回Cordova
            callbackContext.success(toJsonObject(callbackData));
        }
        // The bitmap is released after encoding, so callers must not use it afterwards.
        if (bitmap != null) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * size is never set, and org.json's put with a null value removes the key, so "size" is left
     * out while mime is always image/jpg.
     */
    private JSONObject toJsonObject(CallbackBean callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("source", callback.getSource());
            jo.put("width", callback.getWidth());
            jo.put("height", callback.getHeight());
            jo.put("size", callback.getSize());
            jo.put("mime", callback.getMime());
            jo.put("data", callback.getData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException is only printed, and the keys added before it are still returned.
        return jo;
    }

    /**
     * 回调bean
     */
    class CallbackBean {
        private String source;
        private int width;
        private int height;
        private String size;
        private String mime = "image/jpg";
        private String data;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getMime() {
            return mime;
        }

        public void setMime(String mime) {
            this.mime = mime;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

}
