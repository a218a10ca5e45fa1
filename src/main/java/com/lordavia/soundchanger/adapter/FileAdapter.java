/*
 * ListView adapter that shows one row per file, with its name, last-modified time and an icon
 * chosen from the file name. setFiles copies the caller's entries into an internal list and
 * refreshes, so later edits to the caller's list do not appear until it is called again. Rows
 * reuse inflated views through a ViewHolder kept in each view's tag.
 */
package com.lordavia.soundchanger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends BaseAdapter {
    private List<File> files = new ArrayList<>();
    private Context context;

    public FileAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clearing first means each call replaces the contents rather than appending to them.
     */
    public void setFiles(List<File> files) {
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    public File getFile(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable across setFiles calls.
        return position;
    }

    private static class ViewHolder {
        TextView fileName;
        TextView createTime;
        ImageView icon;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // The first use of a row inflates the layout and caches its child views in a holder stored
        // as the tag; recycled rows read that holder back instead of searching the view tree
        // again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.audio_item, null);
            holder = new ViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            holder.createTime = (TextView) convertView.findViewById(R.id.fileCreateTime);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        File file = files.get(i);
        holder.fileName.setText(file.getName());
        // Pattern uses HH, a 24-hour clock, so 15:00 shows as 15:00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The formatted date fills the create_time string's format argument; File.lastModified
        // returns 0 for a missing file, which shows as the epoch in the device's time zone.
        holder.createTime.setText(context.getResources().getString(R.string.create_time, simpleDateFormat.format(new Date(file.lastModified()))));
        holder.icon.setImageResource(RecorderFiles.getChangerIcon(file.getName()));
        return convertView;
    }
}
