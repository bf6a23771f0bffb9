/*
 * Builds a five-column GridView of emoticon images backed by the list passed in, and returns the
 * text of the emoticon at a given index. Each cell reads its bitmap from ImageCache. On a miss, it
 * asks AsyncImageDownloader to fetch the URL with this object as the callback, and imageLoaded
 * then redraws the grid so every cell checks the cache again. EmoticonRequest is a separate
 * background task that fetches and decodes one URL and reports only whether that worked.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.utils.Log;

import java.util.List;

class Emoticons implements AsyncImageDownloader.ImageCallback {

    private GridView mGridView;
    /**
     * Held by reference, not copied: the adapter reads this list directly for its count, items and
     * URLs.
     */
    private List<Emoticon> mEmoticons;
    private Context mContext;
    private EmoticonAdapter mAdapter;

    private static final String LOGTAG = "Emoticons";
    
    private static final int MSG_FETCH_EMOTICON = 100;

    public Emoticons(List<Emoticon> emoticons, Context context) {
        mEmoticons = emoticons;
        mContext = context;
        init();
    }

    private void init() {
        mGridView = new GridView(mContext);
        mAdapter = new EmoticonAdapter(mContext);
        mGridView.setAdapter(mAdapter);
        mGridView.setNumColumns(5);
        mGridView.setBackgroundColor(0xFFFFFFFF);
        mGridView.setVerticalSpacing(5);
    }

    public GridView getEmotionsView() {
        return mGridView;
    }

    public List<Emoticon> getEmoticons() {
        return mEmoticons;
    }

    public String getEmoticonsTextById(int i) {
        // Grid positions equal list indexes, since getItemId returns the position itself; an index
        // outside the list throws IndexOutOfBoundsException.
        return (String) (mEmoticons.get(i)).name;
    }

    class EmoticonAdapter extends BaseAdapter {
        Context context;

        public EmoticonAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mEmoticons.size();
        }

        @Override
        public Object getItem(int position) {
            return mEmoticons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so a reused view may still show the bitmap of an earlier
            // position.
            if (convertView == null) {
                convertView = new ImageView(context);
            }
            ImageView image = (ImageView) convertView;
            // 46 by 46 pixels minus 3 pixels of padding on each side leaves 40 by 40 for the
            // image.
            image.setPadding(3, 3, 3, 3);
            image.setLayoutParams(new AbsListView.LayoutParams(46, 46));
            Bitmap bm = ImageCache.getBitmap((mEmoticons.get(position)).url);
            if (bm != null) {
                image.setImageBitmap(bm);
                Log.e(LOGTAG, "ImageCache.getBitmap position = " + position + " != null");
            } else {
                // Clearing first stops a recycled cell from showing another emoticon while its own
                // image is being fetched.
                image.setImageBitmap(null);
                AsyncImageDownloader.getInstance().loadDrawable((mEmoticons.get(position)).url, Emoticons.this);
            }
            return convertView;
        }
    }

    @Override
    public void imageLoaded(String imageUrl, Drawable imageDrawable) {
        // Redraws every cell, not just the one whose URL arrived; cells still missing from
        // ImageCache request their image again.
        mAdapter.notifyDataSetChanged();
    }

    class EmoticonRequest extends MxAsyncTaskRequest{
        
        private String url;
        
        public EmoticonRequest(String url, Handler handler) {
            super(handler, Constant.Task.DOWNLOAD_EMOTICONS);
            this.url = url;
        }

        @Override
        protected void doTaskInBackground() {
            Bitmap itemPicBitmap;
            itemPicBitmap = BitmapUtils.fetchAndDecodeImage(url);
            boolean isSuccess = false;
            if (itemPicBitmap != null) {
                isSuccess = true;
            }
            // Only the success flag goes out with MSG_FETCH_EMOTICON; the decoded bitmap is
            // neither stored nor sent here.
            this.sendMessage(MSG_FETCH_EMOTICON, isSuccess);
        }
    }

}
