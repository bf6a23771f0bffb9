/*
 * Feeds a list view of file-browser rows from two parallel lists: mItems holds each row's label
 * key and mPaths the file path at the same index. Row icons are decoded from resources once in the
 * constructor and shared by every row. getView reuses recycled rows through a ViewHolder tag, then
 * picks the text and icon. Two marker items get fixed back-navigation strings, directories get the
 * folder icon, and other files are classified by the MIME type returned for the file.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class FileManagerAdapter extends BaseAdapter{
	/**
	 * Row labels; getCount and getItem use this list, so mPaths must be at least as long or
	 * getView fails on the missing index.
	 */
	private List<String> mItems;
	private List<String> mPaths;
	private Bitmap mIconBack, mIconDir, mIconDefault, mIconDoc;
	private Bitmap mIconAudio, mIconExe, mIconImg;
	private Bitmap mIconVideo, mIconWeb, mIconZip;
	private LayoutInflater mInflater;
	
	/**
	 * Caches the row's two child views through setTag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
	    TextView text;
	    ImageView icon;
	}
	
	/**
	 * Keeps the caller's lists themselves, not copies, so later changes to them show once the
	 * adapter is told its data changed.
	 */
	public FileManagerAdapter(Context context, List<String> items, List<String> paths){
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mPaths = paths;
		
		mIconBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_back);
		mIconDir = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_dir);
    	mIconDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_default);
    	mIconDoc = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_doc);
    	mIconAudio = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_audio);
    	mIconExe = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_exe);
    	mIconImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_img);
    	mIconVideo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_video);
    	mIconWeb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_web);
    	mIconZip = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_zip);
	}
	
	
	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_item_list, null);
            
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.title);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        } 
        
        // The path is turned into a File even for the two marker rows, though only the last branch
        // reads it.
        File f = new File(mPaths.get(position).toString());
        // An item equal to "b1" is shown as the back_root string and "b2" as back_upper, both with
        // the back icon, whatever the path.
        if (mItems.get(position).toString().equals("b1")) {
        	holder.text.setText(R.string.back_root);
            holder.icon.setImageBitmap(mIconBack);
        } else if (mItems.get(position).toString().equals("b2")) {
        	holder.text.setText(R.string.back_upper);
            holder.icon.setImageBitmap(mIconBack);
        } else {
	        String fname = f.getName();
	        //get the file type
	        String ftype = FileManagerUtils.getMIMEType(f);
	        // The part before the slash selects broad families, e.g. "audio/mpeg" gives "audio";
	        // the full type is matched below for specific application and text types.
	        String prefix = ftype.substring(0, ftype.indexOf("/"));
	        holder.text.setText(fname);
	        // Directories take the folder icon before any type check, so the MIME lookup only
	        // matters for plain files.
	        if (f.isDirectory()) {
	            holder.icon.setImageBitmap(mIconDir);
	        } else {
	            if (prefix.equals("audio")) {
	               holder.icon.setImageBitmap(mIconAudio);
	            } else if (prefix.equals("video")) {
	                holder.icon.setImageBitmap(mIconVideo);
	            } else if (prefix.equals("image")) {
	                holder.icon.setImageBitmap(mIconImg);
	            } else if (ftype.equals("application/vnd.android.package-archive")) {
	                holder.icon.setImageBitmap(mIconExe);
	            } else if (ftype.equals("application/zip")) {
	                holder.icon.setImageBitmap(mIconZip);
	            } else if (ftype.equals("text/html")) {
	                holder.icon.setImageBitmap(mIconWeb);
	            } else if (ftype.equals("text/plain") || ftype.equals("application/msword")
	                       || ftype.equals("application/vnd.ms-works")) {
	                holder.icon.setImageBitmap(mIconDoc);
	            } else {
	                holder.icon.setImageBitmap(mIconDefault);
	            }
	        }
        }
		
		return convertView;
	}

}
