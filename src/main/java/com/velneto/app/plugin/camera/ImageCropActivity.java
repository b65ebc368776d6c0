/*
 * Shows a picked image in a draggable, zoomable view under a fixed square mask. On confirm it cuts
 * the square from what is currently displayed, resizes it to the requested width and height, saves
 * it under a random .jpg name and returns the path. PicturePlugin starts it with the image Uri as
 * data plus width, height and compress extras, and its crop branch reads the "data" extra set
 * here.
 */
package com.velneto.app.plugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velneto.app.R;
import com.velneto.app.param.AppPaths;
import com.velneto.app.util.ImageUtil;
import com.velneto.app.util.UriUtil;

import java.util.UUID;

/**
 * 图片剪切Activity
 *
 */
public class ImageCropActivity extends Activity implements View.OnClickListener {
    private final String TAG = ImageCropActivity.class.getName();

    private ImageCropView mImageView;// 裁剪图像
    private CropOverlayView cropView; // 裁剪划象
    private ImageView btn_crop;
    private ImageView btn_cancel;

    private int width;
    private int height;
    private Bitmap bitmap;
    /**
     * Compression value handed to ImageUtil.save, taken from PicturePlugin's percentage.
     */
    private int compress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop);

        Uri data = getIntent().getData();

        mImageView = (ImageCropView) findViewById(R.id.iv_crop);
        cropView = (CropOverlayView) findViewById(R.id.iv_overlay);
        btn_crop = (ImageView) findViewById(R.id.btn_yes);
        btn_cancel = (ImageView) findViewById(R.id.btn_no);
        btn_crop.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // 获取屏幕尺寸
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // 防止OOM，按照给定的尺寸将图片加载出来
        int length = (int) (screenHeight * 0.8f);
        // BitmapFactory.decodeFile needs a file path, so the Uri is converted first; inSampleSize
        // from ImageUtil.getImageScale shrinks the decode toward a box of 80% of screen height on
        // each side.
        String path = UriUtil.getPath(this, data);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ImageUtil.getImageScale(path, length, length);
        bitmap = BitmapFactory.decodeFile(path, options);

        mImageView.setImageBitmap(bitmap);
        mImageView.setImageBitmap(bitmap);

        // Extras missing from the intent fall back to PicturePlugin's NORMAL_ values.
        height = getIntent().getIntExtra(PicturePlugin.TAG_HEIGHT, PicturePlugin.NORMAL_HEIGHT);
        width = getIntent().getIntExtra(PicturePlugin.TAG_WIDTH, PicturePlugin.NORMAL_WIDTH);
        compress = getIntent().getIntExtra(PicturePlugin.TAG_COMPRESS, PicturePlugin.NORMAL_COMPRESS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the decoded pixels, and the view's reference is cleared right after so
        // it no longer holds the recycled bitmap.
        if (bitmap != null) {
            bitmap.recycle();
            this.bitmap = null;
        }

        if (mImageView != null) {
            mImageView.setImageBitmap(null);
        }
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // The drawing cache holds the view as rendered, with the user's pan and zoom
                // applied, so the crop takes what is on screen rather than the decoded bitmap.
                Bitmap tempBitmap = mImageView.getBitmap();
                float startPoint[] = cropView.getStartPoint();
                // The overlay's corner and side are used unchanged as pixel offsets into the
                // cache; createBitmap throws IllegalArgumentException if the square runs past the
                // cache's edges.
                tempBitmap = Bitmap.createBitmap(tempBitmap, (int) startPoint[0], (int) startPoint[1],
                        (int) startPoint[2], (int) startPoint[2]);
                // 缩放图片
                tempBitmap = ImageUtil.zoom(tempBitmap, width, height);
                // 生成图片文件名
                String photoFileName = UUID.randomUUID().toString() + ".jpg";
                // 图片的绝对路径
                String path = ImageUtil.save(tempBitmap, compress, AppPaths.imageDir, photoFileName);

                Intent intent = new Intent();
                intent.putExtra("data", path);

                // Only the path leaves the activity, so the scaled bitmap can be released here.
                tempBitmap.recycle();

                // 返回剪切后的文件路径
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_no:
                // Finishing without setResult returns RESULT_CANCELED, which PicturePlugin
                // ignores.
                finish();
                break;
        }
    }
}
