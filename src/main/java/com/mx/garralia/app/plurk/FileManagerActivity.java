/*
 * Lets the user browse files from /sdcard, preview an image and send its path back by broadcast,
 * or open any other file in a viewing app. setupUI builds a title bar, a list view and a bottom
 * toolbar whose single return button closes the screen. updateUi lists one directory into two
 * parallel lists, display names and full paths; their shared index turns a clicked row back into a
 * file. A click enters a directory, previews an image, or passes any other file to openFile.
 */
package com.mx.garralia.app.plurk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenu;
import com.mx.braretro.MxToolBar;
import com.mx.braretro.SkinResource;
import com.mx.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends MxActivity {
    private static final int EVENT_ACCOUNT_BACK_KEY = 32769;
    /**
     * updateUi always fills items and paths together, so they have equal length and matching
     * order; the click handler relies on that.
     */
    private List<String> items = null;

    private List<String> paths = null;

    /**
     * Compared as a plain string in updateUi, so "/sdcard/" would not count as the root.
     */
    private String rootPath = "/sdcard";

    private TextView mPath;

    private MxListView mListView;

    @Override
    protected void initMainMenu(MxMenu menu) {

    }

    @Override
    protected void onCreateMxActivity(Bundle savedInstanceState) {

    }

    @Override
    protected void onNewIntent(Intent intent) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setupUI() {
        // The top panel must be built first: it sets mPath, which updateUi, called from the
        // FilesView constructor, writes to.
        this.setTopContentView(createTopPanel());

        MxClientView maincontent = new FilesView(this);
        getViewManager().activeClientView(maincontent);

        this.setBottomContentView(createBootmView());
    }

    class FilesView extends MxClientView {

        public FilesView(MxActivity activity) {
            super(activity);

            LayoutInflater.from(getBaseContext());
            // Created before updateUi runs, because updateUi sets the adapter on it.
            mListView = new MxListView(getBaseContext());
            updateUi(rootPath);
            AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(),
                    SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), mListView);
            mListView.setSelector(R.drawable.list_item_bg);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes paths directly, so the two back rows above a
                    // subdirectory's listing lead to the root and to the parent.
                    File file = new File(paths.get(position));
                    if (file.isDirectory())
                        updateUi(paths.get(position));
                    else if (FileManagerUtils.isImageFile(file)) {
                        handleImageFile(file);
                    } else {
                        openFile(file);
                    }
                }
            });
            this.addView(mListView);
        }

    }

    private View createBootmView() {
        MxToolBar toolbar = (MxToolBar) View.inflate(this, R.layout.mx_tool_bar, null);

        // add tool bar button
        toolbar.addImageButton(EVENT_ACCOUNT_BACK_KEY, R.drawable.tb_btn_return, R.drawable.tb_btn_bg, this, 0.0f,
                getResources().getDimensionPixelSize(R.dimen.tools_bar_btn_width));

        return toolbar;
    }

    protected ViewGroup createTopPanel() {
        LinearLayout v = (LinearLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.top_panel, null);

        mPath = (TextView) v.findViewById(R.id.title);
        return v;
    }

    @Override
    public boolean handleCommand(int commandid, View view) {
        boolean ret = true;

        switch (commandid) {
        // Only the toolbar's return button is handled; any other id returns false as unhandled.
        case EVENT_ACCOUNT_BACK_KEY:
            this.finish();
            break;
        default:
            ret = false;
            break;
        }
        return ret;
    }

    public void updateUi(String filePath) {
        File f = new File(filePath);
        File[] files = f.listFiles();
        // listFiles gives null for a non-directory or an unreadable one; the toast then leaves the
        // previous listing, mPath and both lists untouched.
        if (files == null) {
            Toast.makeText(this, getResources().getString(R.string.fm_load_failed), Toast.LENGTH_SHORT).show();
        } else {
            mPath.setText(filePath);
            items = new ArrayList<String>();
            paths = new ArrayList<String>();
            // For /sdcard/DCIM, the rows start with b1 leading to /sdcard and b2 leading to
            // /sdcard as the parent, followed by the entries in whatever order listFiles returns
            // them.
            if (!filePath.equals(rootPath)) {
                items.add("b1");
                paths.add(rootPath);
                items.add("b2");
                paths.add(f.getParent());
            }

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                items.add(file.getName());
                paths.add(file.getPath());
            }
            mListView.setAdapter(new FileManagerAdapter(this, items, paths));
        }
    }

    private void handleImageFile(final File file) {
        ImageView img = new ImageView(this);
        img.setImageURI(Uri.fromFile(file));
        // Cancel's listener is empty; either button closes the dialog by itself.
        new AlertDialog.Builder(this).setTitle(getString(R.string.plurk_preview)).setView(img).setNegativeButton(
                R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(R.string.plurk_upload, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The receiver of this action gets the file's absolute path in the "path" extra;
                // finish then leaves the browser.
                Intent i = new Intent("com.mx.garralia.plurk.action.TAKEN_PHOTO");
                i.putExtra("path", file.getAbsolutePath());
                sendBroadcast(i);
                finish();
            }
        }).show();
    }

    // handle other action.
    public void openFile(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);

        // The MIME type from FileManagerUtils decides which apps can take the file; if none can,
        // startActivity throws and the toast below is shown instead.
        String type = FileManagerUtils.getMIMEType(file);
        intent.setDataAndType(Uri.fromFile(file), type);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.download_no_application), Toast.LENGTH_SHORT).show();
        }
    }
}
