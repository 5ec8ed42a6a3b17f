/*
 * Lists the video files found under external storage and opens a tapped one in a player screen.
 * onCreateView binds the views with ButterKnife and checks the storage permissions through Dexter,
 * sending the user to Home if they are not yet granted. It then calls phoneData, which scans the
 * storage root recursively with getInternalData and hands the matches to a VideoAdapter. The
 * adapter reports a tapped row back through onClick, which turns it into a URI string for
 * VideoPlayerActivity. The unbinder made in onCreateView is released in onDestroyView.
 */
package com.fenrorel.videodownloader.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenrorel.videodownloader.R;
import com.fenrorel.videodownloader.activities.MainActivity;
import com.fenrorel.videodownloader.activities.VideoPlayerActivity;
import com.fenrorel.videodownloader.utils.MyListener;
import com.fenrorel.videodownloader.utils.VideoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Downloads extends Fragment implements MyListener {
    /**
     * Filled by ButterKnife.bind in onCreateView, so it is only usable between that call and the
     * unbind in onDestroyView.
     */
    @BindView(R.id.list) RecyclerView recyclerView;

    /**
     * Holds the files found by the last scan and is the same list handed to the adapter.
     */
    List<File> myInternalData;
    private Unbinder unbinder;
    /**
     * Set only when phoneData succeeds; onClick reads URIs from it, so a tap needs a successful
     * scan first.
     */
    private VideoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Dexter answers at once when both permissions are granted; otherwise it asks in its own
        // screen and this is false. Home then replaces this fragment, but the rest of this method
        // still runs.
        if(!isPermissionGranted()){
            ((MainActivity)getActivity()).gotoFragment(new Home());
        }
        // A RecyclerView lays out no rows without a layout manager; this gives a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The scan runs here, inside onCreateView and on the calling thread, before the view is
        // returned.
        phoneData();
        return view;
    }


    /**
     * Builds a fresh list and adapter on each call. Any exception from the scan or the adapter
     * ends in a toast, and whatever adapter was attached before stays in place.
     */
    public void phoneData() {
        try {
            myInternalData = new ArrayList<>();
            // The walk starts at the external storage root, so every readable folder below it is
            // searched.
            myInternalData = getInternalData(Environment.getExternalStorageDirectory());
            // Passing this fragment as the listener is what routes row taps back to onClick.
            adapter = new VideoAdapter(getActivity(), myInternalData, this);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Error getting videos!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks the tree depth first. Hidden directories are skipped, but hidden files are still
     * matched by extension. listFiles() returns null for an unreadable directory, which then adds
     * nothing.
     */
    private List<File> getInternalData(File file) {
        List<File> file_list = new ArrayList<>();
        File[] files = file.listFiles();
        if (files == null) return file_list;
        for (File singleFile : files) {
            if (singleFile.isDirectory() && !singleFile.isHidden()) {
                file_list.addAll(getInternalData(singleFile));
            } else {
                // Only an all-upper-case extension is folded to lower case before the check. For
                // example, "Clip.MP4" becomes "Clip.mp4" and matches, while "Clip.Mp4" is left as
                // it is and does not. A hidden directory also lands in this branch and is added
                // only if its name matches.
                if (singleFile.getName().replace(".MP4", ".mp4").endsWith(".mp4") ||
                        singleFile.getName().replace(".AVI", ".avi").endsWith(".avi") ||
                        singleFile.getName().replace(".FLV", ".flv").endsWith(".flv") ||
                        singleFile.getName().replace(".MOV", ".mov").endsWith(".mov") ||
                        singleFile.getName().replace(".WMV", ".wmv").endsWith(".wmv") ||
                        singleFile.getName().replace(".WEBM", ".webm").endsWith(".webm") ||
                        singleFile.getName().replace(".MKV", ".mkv").endsWith(".mkv") ||
                        singleFile.getName().replace(".ASF", ".asf").endsWith(".asf") ||
                        singleFile.getName().replace(".MPG", ".mpg").endsWith(".mpg") ||
                        singleFile.getName().replace(".MPEG-4", ".mpeg-4").endsWith(".mpeg-4") ||
                        singleFile.getName().replace(".H.264", ".h.264").endsWith(".h.264") ||
                        singleFile.getName().replace(".MPEG", ".mpeg").endsWith(".mpeg")) {
                    file_list.add(singleFile);
                }
            }
        }
        return file_list;

    }

    private boolean isPermissionGranted(){
        // A one-element array lets the anonymous listener write the result, because it can only
        // capture effectively final locals. The value returned is whatever the listener set before
        // check() returned.
        final boolean[] isPermissionGranted = {false};
        Dexter.withActivity(getActivity()).
                withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).
                withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        isPermissionGranted[0] = report.areAllPermissionsGranted();
                    }

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                             PermissionToken token) {
                        // Goes straight on to the system prompt without showing a rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
        return isPermissionGranted[0];
    }

    /**
     * The position comes from VideoAdapter. Its URI is sent as the string extra "uri".
     */
    @Override
    public void onClick(int position) {
        ((MainActivity)getActivity()).showAd();
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("uri", adapter.getUri(position).toString());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings; recyclerView must not be used after this.
        unbinder.unbind();
    }
}
