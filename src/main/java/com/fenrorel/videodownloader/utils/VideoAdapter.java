/*
 * Lists local video files in a RecyclerView using the video_list_item row layout, and shows each
 * file name with known video extensions removed. Taps send the row's current adapter position to a
 * MyListener, and getUri turns that position into a file Uri for the caller.
 */
package com.fenrorel.videodownloader.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorel.videodownloader.R;

import java.io.File;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private MyListener listener;
    private List<File> videos;

    public VideoAdapter(Context context, List<File> videos, MyListener listener) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_list_item, viewGroup, false);
        return new MyHolder(view);
    }

    public Uri getUri(int position){
        // The position must be in range, or get throws IndexOutOfBoundsException. The result is a
        // file-scheme Uri.
        return Uri.fromFile(videos.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final MyHolder holder = (MyHolder) viewHolder;
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading the position at tap time keeps it correct after items move. The value is
                // -1 if the row is being removed.
                listener.onClick(holder.getAdapterPosition());
            }
        });

        File file = videos.get(position);
        // Each replace removes the text anywhere in the name, in the listed order. For example,
        // "a.mp4.b.mkv" becomes "a.b". The order matters: ".mpeg-4" runs before ".mpeg", so
        // "clip.mpeg-4" becomes "clip" rather than "clip-4".
        holder.video_title.setText(file.getName().replace(".mp4", "")
                .replace(".avi", "").replace(".flv", "")
                .replace(".mov", "").replace(".wmv", "")
                .replace(".webm", "").replace(".mkv", "")
                .replace(".asf", "").replace(".mpg", "")
                .replace(".mpeg-4", "").replace(".h.264", "")
                .replace(".mpeg", ""));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {

        TextView video_title;
        ImageView video_icon;
        View item;

        MyHolder(View item) {
            super(item);
            this.item = item;
            video_title = item.findViewById(R.id.title);
            video_icon = item.findViewById(R.id.thumb);
        }
    }

}
