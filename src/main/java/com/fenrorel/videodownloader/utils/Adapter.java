/*
 * Shows Video items in a RecyclerView, where each row has a title and a thumbnail that Picasso
 * loads from the 360 thumbnail URL. Taps go to a MyListener as the row's adapter position, and the
 * caller can map that position back to a Video through getVideo. The adapter holds the caller's
 * own list, so clearList and refreshVideos change that list and then redraw every row.
 */
package com.fenrorel.videodownloader.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorel.videodownloader.R;
import com.fenrorel.videodownloader.model.Video;
import com.squareup.picasso.Picasso;

import java.util.List;

public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Video> videos;
    private MyListener listener;

    public Adapter(Context context, List<Video> videos, MyListener listener) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_list_item, parent, false);
        return new MyHolder(view);
    }

    public Video getVideo(int position) {
        return videos.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final MyHolder myHolder = (MyHolder) holder;
        // Rows are recycled, so the click listener is set again on each bind.
        myHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays correct after items shift. It can be NO_POSITION (-1) while the row is
                // being removed.
                listener.onClick(myHolder.getAdapterPosition());
            }
        });
        Video video = videos.get(position);
        myHolder.title.setText(video.getTitle());
        Picasso.get().load(video.getThumbnail_360_url()).into(myHolder.thumb);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void clearList() {
        // Removing the list from itself empties it completely.
        videos.removeAll(videos);
        notifyDataSetChanged();
    }

    public void refreshVideos(List<Video> videos) {
        // New videos are appended, not swapped in, so call clearList first to show only new
        // results.
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        private View item;
        private TextView title;
        private ImageView thumb;

        MyHolder(View item) {
            super(item);
            title = item.findViewById(R.id.title);
            thumb = item.findViewById(R.id.thumb);
            this.item = item;
        }
    }
}
