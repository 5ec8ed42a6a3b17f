/*
 * Shows a list of videos fetched from a remote API, plays a chosen one in an embedded web player
 * and lets the user download it. getVideos loads the front page when the view is created. The
 * action-bar search box leads to searchVideos, and tapping a row goes through onClick and play,
 * which loads the player and requests related videos. Every Retrofit callback first checks
 * getView() and drops its result once the view is gone; the spinner is shown before each call and
 * hidden when it ends. setSearch switches between playing and browsing, and download resolves
 * quality links through a second service, with askForDownload passing the chosen link to the
 * system DownloadManager.
 */
package com.fenrorel.videodownloader.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.github.ybq.android.spinkit.SpinKitView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenrorel.videodownloader.R;
import com.fenrorel.videodownloader.activities.MainActivity;
import com.fenrorel.videodownloader.dailymotion.DailyMotionWebView;
import com.fenrorel.videodownloader.model.DownloadLink;
import com.fenrorel.videodownloader.model.Feed;
import com.fenrorel.videodownloader.model.Link;
import com.fenrorel.videodownloader.model.Video;
import com.fenrorel.videodownloader.network.Api;
import com.fenrorel.videodownloader.network.ApiController;
import com.fenrorel.videodownloader.utils.Adapter;
import com.fenrorel.videodownloader.utils.MyListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Home extends Fragment implements MyListener {
    @BindView(R.id.list) RecyclerView recyclerView;
    @BindView(R.id.webView) DailyMotionWebView playerWebView;
    @BindView(R.id.spin_kit) SpinKitView spinKitView;
    @BindView(R.id.fab) FloatingActionButton fab;
    private Unbinder unbinder;
    /**
     * Set in onPrepareOptionsMenu. setSearch and handleMenuSearch use it, so both assume the menu
     * has already been prepared.
     */
    private MenuItem mSearchAction;
    /**
     * True while the action bar shows the search editor in place of its title; only
     * handleMenuSearch flips it.
     */
    private boolean isSearchOpened = false;
    /**
     * Assigned each time the search opens. Closing uses it to hide the keyboard, which is safe
     * because the closed branch only runs after an open has set it.
     */
    private EditText edtSearch;
    /**
     * Created empty in onCreateView so that search and play can call clearList before any load
     * returns. getVideos replaces it on success.
     */
    private Adapter adapter;

    /**
     * Set in onClick before play runs. download reads its id, and because setSearch(true) is only
     * reached through onClick, isPlaying being true means this is set.
     */
    private Video currentPlaying;
    /**
     * Changed only through setSearch. It gates download and decides what onBackPressed does.
     */
    boolean isPlaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        unbinder = ButterKnife.bind(this, view);
        playerWebView.setFullscreenButton(false);
        // An empty adapter exists before the network answers, even if the front-page load later
        // fails.
        adapter = new Adapter(getActivity(), new ArrayList<Video>(), this);
        getVideos();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without this flag the fragment gets no onCreateOptionsMenu or onPrepareOptionsMenu
        // calls, and mSearchAction would never be set.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Asks the API for up to 10 results with the three listed fields. A non-empty list replaces
     * the rows through refreshVideos, while an empty list or an error response ends in a toast.
     * The spinner is hidden in every outcome except when the view is already gone.
     */
    private void searchVideos(String query){
        showSpin();
        Call<Feed> call = ApiController.getInstance().create(Api.class).searchVideo(query, 10,
                "thumbnail_360_url,id,title");
        call.enqueue(new Callback<Feed>() {
            @Override public void onResponse(final Call<Feed> call, final Response<Feed> response) {
                // The user has left this screen and its views are gone.
                if(getView() == null) return;
                if(response.isSuccessful()){
                    ArrayList<Video> videos = response.body().getList();
                    if(videos.size()>0){
                        adapter.refreshVideos(videos);
                        // The adapter from onCreateView is only attached here, in relatedVideos or
                        // in getVideos, so this also covers a front-page load that never attached
                        // one.
                        recyclerView.setAdapter(adapter);
                    }else{
                        Toast.makeText(getActivity(), "Error in getting Videos", Toast.LENGTH_SHORT)
                             .show();
                    }

                }else{
                    Toast.makeText(getActivity(), "Error in getting Videos", Toast.LENGTH_SHORT)
                         .show();
                }
                hideSpin();
            }

            @Override public void onFailure(final Call<Feed> call, final Throwable t) {
                if(getView() == null) return;
                Toast.makeText(getActivity(), "Error in Connection",
                        Toast.LENGTH_SHORT).show();
                hideSpin();
            }
        });
    }

    /**
     * Works like searchVideos but asks for up to 8 videos related to the given id. An error
     * response is only logged, not toasted.
     */
    private void relatedVideos(String videoId){
        showSpin();
        Call<Feed> call = ApiController.getInstance().create(Api.class).searchRelated(videoId, 8,
                "thumbnail_360_url,id,title");
        call.enqueue(new Callback<Feed>() {
            @Override public void onResponse(final Call<Feed> call, final Response<Feed> response) {
                if(getView() == null) return;
                if(response.isSuccessful()){
                    ArrayList<Video> videos = response.body().getList();
                    if(videos.size()>0){
                        adapter.refreshVideos(videos);
                        recyclerView.setAdapter(adapter);
                    }else{
                        Toast.makeText(getActivity(), "Error in getting Videos", Toast.LENGTH_SHORT)
                             .show();
                    }

                }else{
                    Log.d("Check this out", response.errorBody().toString());
                }
                hideSpin();
            }

            @Override public void onFailure(final Call<Feed> call, final Throwable t) {
                if(getView() == null) return;
                Toast.makeText(getActivity(), "Error in Connection",
                        Toast.LENGTH_SHORT).show();
                hideSpin();
            }
        });
    }

    /**
     * Loads the front page with the same fields. An error response is logged, and a failed
     * connection shows a toast.
     */
    private void getVideos(){
        showSpin();
        Call<Feed> call = ApiController.getInstance().create(Api.class).getFrontVideos("thumbnail_360_url,id,title");
        call.enqueue(new Callback<Feed>() {
            @Override public void onResponse(final Call<Feed> call, final Response<Feed> response) {
                if(getView() == null) return;
                if(response.isSuccessful()){
                   ArrayList<Video> videos = response.body().getList();
                    if(videos.size()>0){
                        // The front page gets a new adapter. Later loads reuse it through
                        // refreshVideos.
                        adapter = new Adapter(getActivity(), videos, Home.this);
                        recyclerView.setAdapter(adapter);
                    }else{
                        Toast.makeText(getActivity(), "Error in getting Videos", Toast.LENGTH_SHORT)
                             .show();
                    }

                }else{
                    Log.d("Check this out", response.errorBody().toString());
                }
                hideSpin();
            }

            @Override public void onFailure(final Call<Feed> call, final Throwable t) {
                if(getView() == null) return;
                Toast.makeText(getActivity(), "Error in Connection",
                        Toast.LENGTH_SHORT).show();
                hideSpin();
            }
        });
    }

    private void search(String query){
        // Empties the current rows first, so old results are gone while the spinner shows.
        adapter.clearList();
        searchVideos(query);
    }

    /**
     * Switches between playing and browsing. For example, setSearch(true) hides the search item
     * and shows the download button, and if the search editor is open, handleMenuSearch closes it
     * and sets isSearchOpened back to false.
     */
    private void setSearch(boolean playing){
        isPlaying = playing;
        mSearchAction.setVisible(!playing);
        if(playing){
            fab.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the button's layout space, unlike GONE.
            fab.setVisibility(View.INVISIBLE);
        }
        if(isSearchOpened)
            handleMenuSearch();
    }

    /**
     * The list is cleared before the player loads, so the related videos from the last step fill
     * an empty list.
     */
    private void play(String id){
        ((MainActivity)getActivity()).showAd();
        setSearch(true);
        adapter.clearList();
        playerWebView.setVisibility(View.VISIBLE);
        playerWebView.load(id);
        relatedVideos(id);
    }

    /**
     * Returns false after leaving the playing state, which tells the caller the back press was
     * handled here. It returns true when no video is playing, leaving the back press to the
     * caller.
     */
    public boolean onBackPressed() {
        if (isPlaying) {
            setSearch(false);
            // Replaces the player page with an empty document before the view is hidden.
            playerWebView.loadData("<!DOCTYPE html></html>", "text/html", "UTF-8");
            playerWebView.setVisibility(View.GONE);
            return false;
        } else
            return true;
    }

    private boolean isPermissionGranted() {
        // Same pattern as in Downloads: the array lets the listener store the result, and only an
        // answer given inside check() counts.
        final boolean[] isPermissionGranted = {false};
        Dexter.withActivity(getActivity()).
                withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).
                withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        isPermissionGranted[0] = report.areAllPermissionsGranted();
                    }

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                             PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
        return isPermissionGranted[0];
    }

    @OnClick(R.id.fab)
    public void download(){
        // Dexter answers at once when both permissions are granted. Otherwise it asks for them and
        // the result is still false, so the request only goes ahead on a later tap.
        if(isPlaying && isPermissionGranted()){
           // A separate Retrofit instance with its own base URL, so ApiController's shared
           // instance is not used here.
           Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://www.saveitoffline.com/process/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            Api api = retrofit.create(Api.class);
            // The full query URL is built from the playing video's id. For example, an id of
            // "x7abc" ends the URL with "video/x7abc".
            Call<DownloadLink> call = api.getLinks("https://www.saveitoffline.com/process/?url=http://www" +
                    ".dailymotion.com/video/"+currentPlaying.getId());
            call.enqueue(new Callback<DownloadLink>() {
                @Override public void onResponse(Call<DownloadLink> call, Response<DownloadLink> response) {
                   if(getView() == null) return;
                   if(response.isSuccessful()){
                       askForDownload(response.body());
                   }else{
                       Toast.makeText(getActivity(), "Error Downloading.", Toast.LENGTH_SHORT).show();
                   }
                }

                @Override public void onFailure(Call<DownloadLink> call, Throwable t) {
                    if(getView() == null) return;
                    Toast.makeText(getActivity(), "Error Downloading.", Toast.LENGTH_SHORT).show();
                   t.printStackTrace();
                }
            });
        }
    }

    /**
     * The dialog lists the labels in the same order as getUrls(), so the index a tap yields picks
     * the matching Link from that list.
     */
    private void askForDownload(final DownloadLink downloadLink){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Select Quality:");
        builderSingle.setCancelable(true);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.select_dialog_singlechoice);
        for(Link link: downloadLink.getUrls()){
            arrayAdapter.add(link.getLabel());
        }
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Link url = downloadLink.getUrls().get(which);
                        try{
                            // The Link's id is used as the download URL. Any exception while
                            // building or enqueuing the request ends in a toast.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.getId()));
                            // The notification title uses the raw title, while the saved file name
                            // on the destination line goes through toFileName.
                            request.setTitle(downloadLink.getTitle()+".mp4");
                            request.setDescription("File is being Downloaded");
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFileName(downloadLink.getTitle())+".mp4");
                            // The notification stays visible while the download runs and after it
                            // completes.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                        }catch (Exception e){
                            Log.d("Check this out", e.getLocalizedMessage());
                            Toast.makeText(getActivity(), "Servers are down.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builderSingle.show();
    }

    private static String toFileName(String title){
        // String.valueOf turns a null title into "null". The regex matches a forward or a back
        // slash, so "a/b\c" becomes "a_b_c".
        return String.valueOf(title).replaceAll("[/\\\\]", "_");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item is looked up again each time the menu is prepared.
        mSearchAction = menu.findItem(R.id.action_search);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_toolbar_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item toggles the search box, because the item id is not checked.
        handleMenuSearch();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the action bar between its title and a custom search field. Each open inflates a new
     * EditText and attaches a fresh listener to it.
     */
    protected void handleMenuSearch(){
        ActionBar action = ((MainActivity)getActivity()).getSupportActionBar();

        if(isSearchOpened){ //test if the search is open

            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar

            //hides the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

            //add the search icon in the action bar
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search));

            isSearchOpened = false;
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_edit_text);//add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            edtSearch = action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //this is a listener to do a search when the user clicks on search button
            edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if(!edtSearch.getText().toString().isEmpty()){
                            search(edtSearch.getText().toString());
                        }
                        // The search key is consumed even when the field is empty, in which case
                        // no search runs.
                        return true;
                    }
                    return false;
                }
            });

            edtSearch.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);


            //add the close icon
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_close));

            isSearchOpened = true;
        }
    }

    @Override
    public void onClick(int position) {
        playerWebView.setVisible(true);
        // Must be set before play so that download can read the id later.
        currentPlaying = adapter.getVideo(position);
        play(currentPlaying.getId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Closes an open search editor so the action bar gets its title back. This works after
        // unbind because handleMenuSearch uses only the action bar and menu item, not bound
        // fields.
        if(isSearchOpened)
            handleMenuSearch();
    }

    private void hideSpin(){
        spinKitView.setVisibility(View.GONE);
    }

    private void showSpin(){
        spinKitView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Forwards the fragment's pause and resume to the player view.
        playerWebView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        playerWebView.onResume();
        super.onResume();
    }

}
