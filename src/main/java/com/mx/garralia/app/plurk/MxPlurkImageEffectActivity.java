/*
 * Lets the user take a photo with the camera or pick and crop one, shows it at half size, applies
 * tint effects, and then hands the saved file on. The camera and the picker both write to the path
 * held in mCurPicName. onActivityResult decodes that file into mBitmap, and each effect replaces
 * mCurBitmap, recycling the one before. Upload saves the effect image, or the base image if no
 * effect is shown, broadcasts the file path and finishes. The path is kept in the saved instance
 * state so a result can still find its file after the activity is recreated.
 */
package com.mx.garralia.app.plurk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxMenu;
import com.mx.braretro.MxToolBar;
import com.mx.braretro.SkinResource;
import com.mx.utils.AppUtils;

import java.io.File;

public class MxPlurkImageEffectActivity extends MxActivity implements View.OnClickListener {
    /**
     * Strength value passed to every tint effect.
     */
    private static final int DEG = 20;
    /**
     * Request codes for startActivityForResult. onActivityResult handles both in the same way.
     */
    private static final int SELECT_PICTURE = 2;
    private static final int TAKE_PHOTO = 1;
    /**
     * Command ids sent from the bottom toolbar's buttons into handleCommand.
     */
    private static final int EVENT_ACCOUNT_BACK_KEY = 32769; // 返回
    private static final int EVENT_UPLOAD_IMAGE = 32770; // 上传图片
    private static final int EVENT_ACCOUNT_CHOOSE_FILE = 32771; // 选择文件
    /**
     * Assigned by the ImageEffectClientView constructor during setupUI, before any picture result
     * arrives.
     */
    private ImageView mImage;
    /**
     * Half-size copy of the loaded picture and the source for every effect. It stays null until a
     * picture loads, and effect taps and upload do nothing until then.
     */
    private Bitmap mBitmap;
    /**
     * Result of the last effect. It is recycled before each new effect or when returning to the
     * original, and null means the base image is shown.
     */
    private Bitmap mCurBitmap;
    /**
     * Output path for the camera or picker. It always ends in "_original.jpg", which upload relies
     * on to build the effect file name.
     */
    private String mCurPicName;

    /**
     * Builds a fresh path from the current time, for example PIC_PATH + "123_original.jpg", and
     * asks the camera to write there. Any exception is caught and ignored.
     */
    private void startTakePhoto() {
        // 设置拍照图片的存储路径和文件名
        try {
            mCurPicName = Configuration.PIC_PATH + System.currentTimeMillis() + "_original.jpg";
            // 启动系统照相机
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定拍照存储文件的路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCurPicName)));
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception e) {}

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the output path so that, if the activity is recreated while the camera or picker
        // is in front, onCreateMxActivity can restore it before the result is handled.
        outState.putString("cur_pic_name", mCurPicName);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the current image as it is.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
            case TAKE_PHOTO:
            case SELECT_PICTURE:
                File pic = new File(mCurPicName);
                if (pic.exists()) {
                    if (mCurBitmap != null) {
                        mCurBitmap.recycle();
                        mCurBitmap = null;
                    }
                    // Full-size temporary decode. It is recycled once the half-size copy is made.
                    Bitmap bitmap = BitmapFactory.decodeFile(mCurPicName);
                    mBitmap = BitmapUtils.zoomImage(bitmap, bitmap.getWidth() / 2,
                            bitmap.getHeight() / 2);
                    mImage.setImageBitmap(mBitmap);
                    bitmap.recycle();
                }else{
                     finish();
                }
               
                break;
            default:
                break;
            }
        }
        
    }
    
    /**
     * Ignores taps until a picture is loaded. Each effect is built from mBitmap, never from the
     * previous effect, so tints do not stack. "Original" leaves mCurBitmap null, so upload then
     * saves the base image.
     */
    public void onClick(View v) {
        if(mBitmap!=null)
            switch (v.getId()) {
            case R.id.img_effect_original:
                if (mCurBitmap != null) {
                    mCurBitmap.recycle();
                    mCurBitmap = null;
                }
                mImage.setImageBitmap(mBitmap);
                break;

            case R.id.img_effect_blue:
                if (mCurBitmap != null) {
                    mCurBitmap.recycle();
                    mCurBitmap = null;
                }
                mCurBitmap = ImageEffectUtils.TintPictureBlue(mBitmap, DEG);
                mImage.setImageBitmap(mCurBitmap);
                break;
            case R.id.img_effect_brown:
                if (mCurBitmap != null) {
                    mCurBitmap.recycle();
                    mCurBitmap = null;
                }
                mCurBitmap = ImageEffectUtils.TintPictureBrown(mBitmap, DEG);
                mImage.setImageBitmap(mCurBitmap);
                break;
            case R.id.img_effect_green:
                if (mCurBitmap != null) {
                    mCurBitmap.recycle();
                    mCurBitmap = null;
                }
                mCurBitmap = ImageEffectUtils.TintPictureGreen(mBitmap, DEG);
                mImage.setImageBitmap(mCurBitmap);
                break;
            case R.id.img_effect_gray:
                if (mCurBitmap != null) {
                    mCurBitmap.recycle();
                    mCurBitmap = null;
                }
                mCurBitmap = ImageEffectUtils.TintPictureDark(mBitmap, DEG);
                mImage.setImageBitmap(mCurBitmap);
                break;
            }
    }
    
    @Override
    protected void setupUI() {
        setTopContentView(createTopPanel());
        MxClientView maincontent = new ImageEffectClientView(this);
        getViewManager().activeClientView(maincontent);
        setBottomContentView(createBootmView());
    }
    @Override
    protected void onCreateMxActivity(Bundle savedInstanceState) {
        Intent i = getIntent();
        if (savedInstanceState != null) {
            mCurPicName = savedInstanceState.getString("cur_pic_name");
        }
        if (i.getAction().equals("take_photo") && savedInstanceState == null) {
            startTakePhoto();
        } else if (i.getAction().equals("photo_effect")) {

        }

    }
    @Override
    protected void initMainMenu(MxMenu menu) { }
    private ViewGroup createTopPanel() {
        LinearLayout topPanel = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(
                R.layout.top_panel, null);
        TextView tv = (TextView) topPanel.findViewById(R.id.title);
        tv.setText(getText(R.string.plurk_photo_effect).toString());

        return topPanel;
    }
    private View createBootmView() {
        // Holds a fixed-width back button, then the choose and upload text buttons. Each button
        // routes to handleCommand.
        MxToolBar toolbar = (MxToolBar) View.inflate(this, R.layout.mx_tool_bar, null);
        toolbar.addImageButton(EVENT_ACCOUNT_BACK_KEY, R.drawable.tb_btn_return, R.drawable.tb_btn_bg,
                this, 0, getResources().getDimensionPixelSize(R.dimen.tools_bar_btn_width));
        
        Button choose_file = new Button(this);
        choose_file.setTextColor(getResources().getColor(R.drawable.white));
        choose_file.setTextSize(20);
        choose_file.setText(getString(R.string.plurk_choose_picture));
        choose_file.setBackgroundResource(R.drawable.tb_btn_bg);
        choose_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCommand(EVENT_ACCOUNT_CHOOSE_FILE, null);

            }
        });
        int height = (int) (getResources().getDimensionPixelSize(R.dimen.tools_bar_height));
        // Weight 1 lets the choose button take the width left by the fixed-width back button and
        // the upload button, which is as wide as its word.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height,1);
        choose_file.setGravity(Gravity.CENTER);
        toolbar.addView(choose_file, lp);
        Button upload = new Button(this);
        upload.setTextColor(getResources().getColor(R.drawable.white));
        upload.setTextSize(20);
        upload.setText(getString(R.string.plurk_upload));
        upload.setBackgroundResource(R.drawable.tb_btn_bg);
        
       
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCommand(EVENT_UPLOAD_IMAGE, null);

            }
        });
        // No weight, so the upload button keeps its text width.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        toolbar.addView(upload,lp2);
        return toolbar;
    }
    @Override
    public boolean handleCommand(int commandid, View view) {
        switch (commandid) {
        case EVENT_ACCOUNT_BACK_KEY:
            finish();
            break;
        case EVENT_ACCOUNT_CHOOSE_FILE:
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            mCurPicName = Configuration.PIC_PATH + System.currentTimeMillis() + "_original.jpg";
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCurPicName)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
            break;
        case EVENT_UPLOAD_IMAGE:
            // Nothing to upload until a picture has been taken or chosen.
            if (mBitmap == null)
                break;
            String fileName;
            if(mCurBitmap!=null){
                // Both paths built in this class contain the marker. For example,
                // "123_original.jpg" becomes "123_effect.jpg".
                int end = mCurPicName.indexOf("_original.jpg");
                fileName = mCurPicName.substring(0, end) + "_effect.jpg";
                ImageEffectUtils.saveThePicture(mCurBitmap, fileName);
            }else{
                 // With no effect shown, the half-size base image is written to the same path the
                 // camera or picker used.
                 fileName = mCurPicName;
                 ImageEffectUtils.saveThePicture(mBitmap, fileName);
            }
            // Sends the saved file's path in the "path" extra, then closes the activity.
            Intent i = new Intent("com.mx.garralia.plurk.action.TAKEN_PHOTO");            
            i.putExtra("path", fileName);
            sendBroadcast(i);
            finish();
            break;
        }

        return false;   
    }
    /**
     * Inflates the effect layout and tiles the skin's list background behind it. It sets the outer
     * mImage and makes the activity the click listener of the five effect views, so their ids
     * reach onClick.
     */
    class ImageEffectClientView extends MxClientView {
        public ImageEffectClientView(MxActivity activity) {
            super(activity);
            LinearLayout maincontent = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(
                    R.layout.plurk_image_effect, null);
            AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(),
                    SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), maincontent);
            addView(maincontent);
            mImage = (ImageView) findViewById(R.id.image);

            TextView tv = (TextView) findViewById(R.id.img_effect_blue);
            tv.setOnClickListener(MxPlurkImageEffectActivity.this);
            tv = (TextView) findViewById(R.id.img_effect_brown);
            tv.setOnClickListener(MxPlurkImageEffectActivity.this);
            tv = (TextView) findViewById(R.id.img_effect_original);
            tv.setOnClickListener(MxPlurkImageEffectActivity.this);
            tv = (TextView) findViewById(R.id.img_effect_green);
            tv.setOnClickListener(MxPlurkImageEffectActivity.this);
            tv = (TextView) findViewById(R.id.img_effect_gray);
            tv.setOnClickListener(MxPlurkImageEffectActivity.this);
        }
    }

}
