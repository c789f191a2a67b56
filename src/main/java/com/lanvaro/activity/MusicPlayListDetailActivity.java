/*
 * Shows the songs stored under one label (a user playlist) named by the intent extras, and lets
 * the user play them, add local tracks, remove tracks, or copy one track to another label.
 * onCreate reads labelId and labelName, builds the screen through the parent's onCreate, adds a
 * "play all" header and calls loadFavoriteSongListView. That method reloads the shared playList
 * field from the database buffer and rebuilds the row maps behind SongListTypeAdapter. The add
 * popup (showPopWin and loadSongListView) lists local music minus tracks already in playList, and
 * a successful add reloads the main list. editFlag, toggled from the options menu, decides in
 * getView whether each row shows a delete button or a "more" button that opens
 * operatorSelectDialog; deletions keep playList and the adapter rows in step by index.
 */
package com.lanvaro.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.component.ShareDialogAdapter;
import com.lanvaro.component.TagListAdapter;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.RadioInfo;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MusicPlayListDetailActivity extends NewCommonActivity {
    /**
     * Rows for the add-tracks popup, replaced on every loadSongListView call.
     */
    private ArrayList<HashMap<String, Object>> mData;
    /**
     * Adapter of the choose-another-label dialog; released and cleared in onDestroy.
     */
    private ShareDialogAdapter mLabelAdapter;
    private SongListTypeAdapter listItemAdapter;
    /**
     * Rows behind listItemAdapter: one map per non-null item of playList, in the same title order,
     * so a row position is also a playList index.
     */
    private ArrayList<HashMap<String, Object>> listViewItem;
    private ListView labelListView;
    /**
     * Tracks of the current label as last loaded; null before loading or when the database returns
     * none. The header, menu, row actions and the add popup's duplicate filter all read it.
     */
    private PlayList playList = null;
    private int labelId = 0;
    /**
     * Overwritten in onCreate by getStringExtra, which yields null when the extra is absent.
     */
    private String labelName = "";
    private TextView topbar_midTitle;
    private ListView songListView;
    private View headerView;
    private String[] operator;
    /**
     * Adapter of the add popup; the OK button reads the checked tracks from it.
     */
    private TagListAdapter simpleAdapter = null;
    private PopupWindow window;
    private EditText searchInput;
    private Button cancelBtn;
    private ListView song_list_view = null;
    AlertDialog alertDiaglog = null;
    AlertDialog delDialog = null;
    private Button okBtn;
    /**
     * Shows a long success toast; any exception while showing it is only logged.
     */
    Runnable mSuccess = new Runnable() {
        public void run() {
            try {
                Toast.makeText(MusicPlayListDetailActivity.this, "提示：操作成功！", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }
    };
    private TextView tvSongCounter;
    private Menu menu;
    /**
     * 0 means play mode (rows show the "more" button), 1 means edit mode (rows show the delete
     * button); the fourth menu item flips it.
     */
    private int editFlag = 0;

    public void onCreate(Bundle savedInstanceState) {
        // The outer layout is set here, while the inner detail layout id goes to the parent's
        // onCreate below.
        setContentView(R.layout.common_activity);

        Intent intent = getIntent();
        if (intent != null) {
            labelId = intent.getIntExtra("labelId", 0);
            labelName = intent.getStringExtra("labelName");
        }
        // A null state is replaced so the tab type can always be stored before it goes to the
        // parent.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putString("tabType", "moreTab");
        // The parent reports whether its setup worked; on false the screen shows an error toast
        // and closes without touching any view.
        boolean isCreated = super.onCreate(savedInstanceState, this, R.layout.private_playlist_detail_activity);
        if (isCreated == false) {
            Toast.makeText(this, "出错了，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            topbar_midTitle = (TextView) findViewById(R.id.tv_midTitle);
            topbar_midTitle.setText(labelName);
            songListView = (ListView) findViewById(R.id.lvSongListView);
            // ListView needs header views added before setAdapter on older platform versions, so
            // the header is attached before the first list load.
            songListView.addHeaderView(addListViewHeader());
            loadFavoriteSongListView("");
        }

    }

    /**
     * Back removes this activity from ScreenManager's list and closes it without animation, but
     * only when more than one activity is tracked; otherwise the default key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (ScreenManager.getScreenManager().getActivities().size() > 1) {
                ScreenManager.getScreenManager().getActivities().remove(this);
                this.finish();
                overridePendingTransition(0, 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public View addListViewHeader() {
        // Keeps tvSongCounter for later count updates from loadFavoriteSongListView and
        // SongListTypeAdapter.removeItem.
        headerView = getLayoutInflater().inflate(R.layout.randomplayheader, null);
        LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.ll_play);
        ImageView allPlay = (ImageView) headerView.findViewById(R.id.iv_allplay);
        tvSongCounter = (TextView) headerView.findViewById(R.id.tvSongCounter);
        try {
            // The icon comes from another context's resources; if that lookup fails, the error is
            // logged and the layout's own image stays.
            allPlay.setImageDrawable(LhbApplication.getInstance().getFriendsContext().getResources()
                    .getDrawable(R.drawable.allplay_blue));
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
        }
        ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Plays the whole label in list order, or warns when there is nothing to play.
                if (playList == null || playList.getSize() == 0) {
                    Toast.makeText(MusicPlayListDetailActivity.this, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
                } else {
                    LhbApplication.getInstance().getPlayerEngineInterface()
                            .playFavoriteSpecificList(playList, labelId);
                    LhbApplication.getInstance().finishActivity();
                }

            }
        });
        return headerView;
    }

    @Override
    public void onDestroy() {
        // Adapter release failures are logged and swallowed so super.onDestroy always runs.
        try {

            if (mLabelAdapter != null) {
                mLabelAdapter.release();
                mLabelAdapter = null;
            }
            if (listItemAdapter != null) {
                listItemAdapter.release();
                listItemAdapter = null;
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
        super.onDestroy();

    }

    public void onClickHome(View target) {
        LhbApplication.getInstance().finishActivity();

    }

    public void showPopWin() {
        try {
            // 一个自定义的布局，作为显示的内容
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            // A fresh content view is inflated on every call and filled with all local tracks not
            // already in the label.
            View view = inflater.inflate(R.layout.private_playlistdetail_tablist_popwindow,
                    null);
            song_list_view = (ListView) view.findViewById(R.id.lv_song_list_view);
            loadSongListView("");
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners));
            // 创建PopupWindow对象
            if (window == null || !window.isShowing()) {
                // A new PopupWindow is made only when none exists or the old one is hidden.
                window = new PopupWindow(view, LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }

            searchInput = (EditText) view.findViewById(R.id.popwin_search);
            cancelBtn = (Button) view.findViewById(R.id.popwin_cancel);
            okBtn = (Button) view.findViewById(R.id.popwin_submit);
            okBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Holds only the return value of the last add call, so the toast and reload
                    // depend on the last checked track; for example, with three tracks checked
                    // only the third result counts.
                    int result = 0;
                    // With nothing checked the loop does not run, result stays 0, and the popup
                    // just closes with no toast.
                    HashMap<Integer, PlayListItem> itemMap = simpleAdapter.getCbCheckedId();
                    Iterator<PlayListItem> it = itemMap.values().iterator();
                    // 初始化数据
                    int i = 0;
                    int trackIdArray[] = new int[itemMap.size()];
                    String[] tagNameArray = new String[itemMap.size()];
                    int[] tagIdArray = new int[itemMap.size()];

                    while (it.hasNext()) {
                        PlayListItem addedItem = it.next();
                        trackIdArray[i] = addedItem.getTrackId();
                        tagNameArray[i] = labelName;
                        tagIdArray[i] = labelId;
                        i++;
                        // Flag 1 adds the track to this label's buffer; deleteListItem passes -1
                        // for removal.
                        result = LhbApplication.getInstance().getDatabaseInterface()
                                .addPlayListItemToMLableBuffer(labelId, addedItem, 1);

                    }
                    window.dismiss();
                    if (result > 0) {
                        Toast.makeText(MusicPlayListDetailActivity.this, "提示：操作成功！", Toast.LENGTH_SHORT).show();
                        // Reloading rebuilds playList, so the added tracks appear and will be
                        // filtered out of the next popup.
                        loadFavoriteSongListView("");
                    }
                }
            });
            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    window.dismiss();
                }
            });

            // Every text change reruns loadSongListView with the full query, replacing mData and
            // the popup's adapter.
            searchInput.addTextChangedListener(new onSearchTextChangeListener());
            // The popup must be focusable for the search EditText to receive keyboard input.
            window.setFocusable(true);
            window.update();
            window.showAtLocation(view, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }

    }

    /**
     * A non-empty query searches local music; an empty one loads the full local library. Rows for
     * tracks whose trackId already appears in the label are left out. For example, with local
     * tracks 1, 2, 3 and the label holding 2, only rows for 1 and 3 are built.
     */
    private void loadSongListView(String searchContent) {
        try {
            mData = new ArrayList<HashMap<String, Object>>();
            // This local variable shadows the field, so loading the popup never replaces the
            // label's own playList.
            PlayList playList;
            if (searchContent.length() > 0) {
                playList = LhbApplication.getInstance().getSearchApi().queryFromLocalMusic(searchContent);
            } else {
                playList = LhbApplication.getInstance().getDatabaseInterface()
                        .loadLocalMusicPlayList(false);
            }
            // Each candidate is compared with every label item by trackId, so cost grows with
            // local size times label size.
            ArrayList<PlayListItem> isExistPlayListItem = getRepeatPlayList();
            if (playList != null && playList.getSize() > 0) {
                playList.sortItemsAsTitle();
                ArrayList<PlayListItem> playItems = playList.getItems();

                for (PlayListItem pi : playItems) {
                    boolean isRepeat = false;
                    for (PlayListItem existPi : isExistPlayListItem) {
                        if (pi.getTrackId() == existPi.getTrackId()) {
                            isRepeat = true;
                            break;
                        } else {
                            isRepeat = false;
                        }
                    }
                    if (!isRepeat) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("songMessage", pi.getTitle());
                        map.put("singer", pi.getCreator());
                        map.put("favoriteId", labelId);
                        map.put("trackId", pi.getTrackId());
                        map.put("playListItem", pi);
                        mData.add(map);
                    }
                }
            }
            // Any exception is logged before this point, leaving the popup list with its previous
            // adapter.
            simpleAdapter = new TagListAdapter(this, mData);
            song_list_view.setAdapter(simpleAdapter);
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
        }
    }

    /**
     * Returns the loaded label's items, or an empty list when no label list has been loaded, so
     * callers can always iterate it.
     */
    public ArrayList<PlayListItem> getRepeatPlayList() {
        ArrayList<PlayListItem> isExistPl = new ArrayList<PlayListItem>();
        if (playList != null) {
            isExistPl = playList.getItems();
        }
        return isExistPl;
    }

    private void loadFavoriteSongListView(String songListType) {
        try {

            listViewItem = new ArrayList<HashMap<String, Object>>();
            // The label is looked up by both id and name; the result replaces the shared playList
            // used by every other action.
            playList = LhbApplication.getInstance().getDatabaseInterface()
                    .getPlayListByLabelIdFromBuffer(labelId, labelName);
            if (playList != null) {
                playList.setRepeat(true);
            }
            // An empty or missing list switches to the no-content layout and returns before any
            // adapter is made, so listItemAdapter may stay null.
            if (playList == null || playList.getSize() <= 0) {
                findViewById(R.id.llNooContent).setVisibility(View.VISIBLE);
                findViewById(R.id.llPlaylistLayout).setVisibility(View.GONE);
                // For a list whose source type is 4, the add button is hidden and the hint says
                // the playlist has no songs.
                if (playList != null && playList.getSourceType() == 4) {
                    findViewById(R.id.btnAddMusic).setVisibility(View.GONE);
                    TextView tvAddMusicDesc = (TextView) findViewById(R.id.tvAddMusicDesc);
                    tvAddMusicDesc.setText("此播放列表没有歌曲");
                }
                return;
            }
            findViewById(R.id.llNooContent).setVisibility(View.GONE);
            findViewById(R.id.llPlaylistLayout).setVisibility(View.VISIBLE);
            // Sorting in place fixes the order that row positions, playList.getTrack and indexOf
            // all depend on.
            playList.sortItemsAsTitle();
            ArrayList<PlayListItem> playItems = playList.getItems();

            HashMap<String, Object> map;
            int index = 1;
            for (PlayListItem item : playItems) {
                // Null items get no row; the rows then line up with playList indexes only when
                // there are none.
                if (item == null) {
                    continue;
                }
                // Every listed item is given source type 4 before it is shown or played.
                if (item.getSourceType() != 4) {
                    item.setSourceType(4);
                }
                map = new HashMap<String, Object>();
                // The image value is a drawable id (Integer) when there is no local cover or the
                // file is missing, and the path (String) when the file exists; getView tells them
                // apart by type.
                if (item.getLocalImageUrl() == null || item.getLocalImageUrl().length() == 0) {
                    map.put("itemImage", R.drawable.ic_radio);
                } else {
                    try {
                        File f = new File(item.getLocalImageUrl());
                        if (f.exists()) {
                            map.put("itemImage", item.getLocalImageUrl());
                        } else {
                            map.put("itemImage", R.drawable.ic_radio);
                        }
                    } catch (Exception e) {
                        map.put("itemImage", R.drawable.ic_radio);
                    }
                }
                map.put("itemDescription", item.getTitle());
                map.put("singer", item.getCreator());
                map.put("playListItem", item);
                map.put("trackId", item.getTrackId());
                map.put("labelId", labelId);
                listViewItem.add(map);
                index++;
            }
            // index starts at 1 and counts added rows, so five non-null items leave it at 6 and
            // the header reads "共5首"; with no rows the header is hidden.
            if (index > 1) {
                tvSongCounter.setText("播放全部（共" + (index - 1) + "首）");
            } else {
                headerView.setVisibility(View.GONE);
            }

            // A new adapter is built on every reload, so row listeners always see the fresh
            // playList.
            listItemAdapter = new SongListTypeAdapter(this, listViewItem, labelName, labelId);
            listItemAdapter.notifyDataSetChanged();
            songListView.setAdapter(listItemAdapter);

            songListView.setOnItemClickListener(new PlayListItemClickListener());

        } catch (Exception e) {
            // On any failure the empty layout is shown instead of a half-built list.
            findViewById(R.id.llNooContent).setVisibility(View.VISIBLE);
            findViewById(R.id.llPlaylistLayout).setVisibility(View.GONE);

            LogUtil.e(getClass().getName(), "", e);

        }
    }

    /**
     * Selects the clicked track in the label list, wraps the list in a RadioInfo carrying this
     * labelId as the playing list id, then pauses, opens the new source and plays, in that order.
     */
    private void playSingerMusic(PlayListItem playListItem) {
        playList.select(playList.indexOf(playListItem));
        RadioInfo radioInfo = new RadioInfo();
        radioInfo.setRadioId(-3);
        radioInfo.setTitle("本地音乐");
        radioInfo.setType(-101);
        radioInfo.setPlayList(playList);
        radioInfo.setPlayingListId(labelId);
        LhbApplication.getInstance().getPlayerEngineInterface().pause();
        LhbApplication.getInstance().getPlayerEngineInterface().openRadio(radioInfo);
        LhbApplication.getInstance().getPlayerEngineInterface().play();
        LhbApplication.getInstance().finishActivity();
        // After playback starts, this screen closes and the player is brought to the front
        // with FLAG_ACTIVITY_CLEAR_TOP.
        Intent musicPickIntent = new Intent(Intent.ACTION_PICK);
        musicPickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        musicPickIntent.setClass(this, LhbPlayerActivity.class);
        startActivity(musicPickIntent);
    }

    public void showAlertDialog(final PlayListItem playListItem) {
        // A second dialog is not stacked while one is still showing.
        if (alertDiaglog == null || !alertDiaglog.isShowing()) {
            // 一个自定义的布局，作为显示的内容
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.labellist_popwindow,
                    null);
            labelListView = (ListView) view.findViewById(R.id.lv_label_list_view);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请选择列表");
            // Must follow the labelListView assignment above, because it sets the adapter on that
            // view.
            loadLableListView(labelId, playListItem);
            builder.setView(view);
            // The empty handler still lets the dialog close, as AlertDialog buttons dismiss by
            // default.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDiaglog = builder.create();
            alertDiaglog.show();
        }

    }

    /**
     * This parameter shadows the field; callers pass the field's value. The query returns the
     * labels that do not already hold this track, as maps keyed "classId" and "className".
     */
    public void loadLableListView(int labelId, final PlayListItem playListItem) {

        List<Map<String, Object>> mLabelList = LhbApplication.getInstance().getDatabaseInterface()
                .queryLabelSongNotExist(labelId, playListItem.getTrackId());
        mLabelAdapter = new ShareDialogAdapter(this, mLabelList,
                R.layout.lablelistitem_popwindow, new String[]{"classId", "className"},
                new int[]{R.id.tv_labelId, R.id.tv_labelName}, R.layout.lablelistitem_popwindow);
        labelListView.setAdapter(mLabelAdapter);
        labelListView.setOnItemClickListener(new OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                Map<String, Object> labelObject = (HashMap<String, Object>) adapterView
                        .getItemAtPosition(position);
                Integer label_Id;
                String s;
                // Entries without a classId are ignored, leaving the dialog open.
                if (labelObject.get("classId") != null) {
                    label_Id = (Integer) labelObject.get("classId");
                    s = (String) labelObject.get("className");

                    // Copies the track into the chosen label with flag 1; the current label keeps
                    // it too.
                    int result = LhbApplication.getInstance().getDatabaseInterface()
                            .addPlayListItemToMLableBuffer(label_Id, playListItem, 1);
                    alertDiaglog.dismiss();
                    if (result > 0) {
                        Toast.makeText(MusicPlayListDetailActivity.this, "提示：操作成功！", Toast.LENGTH_LONG).show();
                        // Reloads the current label after a successful copy.
                        loadFavoriteSongListView("");
                    }
                }
            }
        });
    }

    /**
     * Item ids run from Menu.FIRST + 1 to + 4; the menu is saved so the edit toggle can rename its
     * item later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST + 1, 1, "随机播放");
        menu.add(Menu.NONE, Menu.FIRST + 2, 2, "加入列表");
        menu.add(Menu.NONE, Menu.FIRST + 3, 3, "播放全部");
        menu.add(Menu.NONE, Menu.FIRST + 4, 4, "编辑模式");
        this.menu = menu;
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 1:
                if (playList == null || playList.getSize() == 0) {
                    Toast.makeText(this, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
                } else {

                    // Random play over the label, then the screen closes; an empty label only
                    // shows a warning.
                    LhbApplication.getInstance().getPlayerEngineInterface()
                            .randomPlayFavorite(playList, labelId);
                    LhbApplication.getInstance().finishActivity();
                }
                break;
            case Menu.FIRST + 2:
                showPopWin();
                break;
            case Menu.FIRST + 3:
                if (playList == null || playList.getSize() == 0) {
                    Toast.makeText(this, "列表中没有歌曲，不能播放！", Toast.LENGTH_SHORT).show();
                } else {
                    LhbApplication.getInstance().getPlayerEngineInterface()
                            .playFavoriteSpecificList(playList, labelId);
                    LhbApplication.getInstance().finishActivity();
                }
                break;
            case Menu.FIRST + 4:
                // Toggles editFlag and renames the item to the mode it would switch to next.
                if (editFlag == 0) {
                    editFlag = 1;
                    menu.findItem(Menu.FIRST + 4).setTitle("播放模式");
                } else {
                    editFlag = 0;
                    menu.findItem(Menu.FIRST + 4).setTitle("编辑模式");
                }
                // The adapter exists only once the label has items, so the refresh is skipped for
                // an empty list; the refresh re-runs getView, which swaps each row's buttons.
                if (playList != null && playList.getSize() > 0) {
                    listItemAdapter.notifyDataSetChanged();
                }
                break;
        }
        return false;
    }

    /**
     * Captures the row's track when the row is bound, so the dialog acts on that track even after
     * the list scrolls.
     */
    private class MoreClickListener implements OnClickListener {
        private PlayListItem mPi;

        public MoreClickListener(PlayListItem pi) {
            mPi = pi;
        }

        @Override
        public void onClick(View v) {
            operatorSelectDialog(mPi);
        }

    }

    class onSearchTextChangeListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than the Editable argument; both carry the same text.
            loadSongListView(searchInput.getText().toString());

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }

    private void deleteListItem(final PlayListItem playListItem) {
        try {
            // The index is read before removal, because indexOf cannot find the item afterwards;
            // the same index then drops the adapter row, which works only while rows and playList
            // share one order.
            int index = playList.indexOf(playListItem);
            playList.remove(playListItem);
            listItemAdapter.removeItem(index);
            // Flag -1 removes the track from this label's buffer.
            LhbApplication.getInstance().getDatabaseInterface()
                    .addPlayListItemToMLableBuffer(labelId, playListItem, -1);
            // When the player is currently playing this label, play() is called again after the
            // removal.
            if (LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null) {
                if (labelId == LhbApplication.getInstance().getPlayerEngineInterface()
                        .getRadioInfo().getPlayingListId()) {
                    LhbApplication.getInstance().getPlayerEngineInterface().play();
                }
            }

        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
        }
    }

    private void addItemToOtherList(final PlayListItem playListItem) {

        showAlertDialog(playListItem);

    }

    class PlayListItemClickListener implements OnItemClickListener {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition goes through the header-wrapped adapter, so the header row does
            // not shift the lookup for song rows.
            PlayListItem clickedItem = (PlayListItem) ((Map<String, Object>) parent
                    .getItemAtPosition(position)).get("playListItem");
            playSingerMusic(clickedItem);
        }

    }

    public void operatorSelectDialog(final PlayListItem playListItem) {
        // The chosen index maps in order to play, remove, and copy to another label.
        operator = new String[]{"播放", "移除", "加入其它列表"};
        AlertDialog.Builder alertTitleBuilder = new Builder(this);
        alertTitleBuilder.setTitle("请选择操作").setItems(operator, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        playSingerMusic(playListItem);
                        dialog.dismiss();
                        break;
                    case 1:
                        deleteListItem(playListItem);
                        dialog.dismiss();
                        break;
                    case 2:
                        addItemToOtherList(playListItem);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }

            }
        }).show();
    }

    /**
     * Adapter over listViewItem. Rows switch between play-mode and edit-mode buttons according to
     * the activity's editFlag, and row deletions go back through the activity's deleteListItem.
     */
    public class SongListTypeAdapter extends BaseAdapter {
        private Context mContext;
        private int mLabelId;
        private String labelName;
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, Object>> mAppList;
        /**
         * Holds the holder of the last bound row; delSongItems compares the clicked view's id with
         * its delete button's id.
         */
        ViewHolder holder = null;
        AlertDialog alertDialog;

        public SongListTypeAdapter(Context context, ArrayList<HashMap<String, Object>> appList, String labelName,
                                   int mLabelId) {
            mInflater = LayoutInflater.from(context);
            mAppList = appList;
            mContext = context;
            this.labelName = labelName;
            this.mLabelId = mLabelId;
        }

        /**
         * Drops the context so the adapter no longer holds the activity.
         */
        public void release() {
            mContext = null;
        }

        public int getCount() {
            return mAppList.size();
        }

        /**
         * Removes the row map and refreshes the header counter from the new size; for example, 5
         * rows become 4 and it shows "共4首".
         */
        public void removeItem(int position) {
            @SuppressWarnings("unchecked") HashMap<String, Object> item = (HashMap<String, Object>) getItem(
                    position);
            mAppList.remove(position);
            notifyDataSetChanged();
            tvSongCounter.setText("播放全部（共" + getCount() + "首）");
        }

        public Object getItem(int position) {
            return mAppList.get(position);
        }

        public Object getObjectByKey(String key, int position) {
            @SuppressWarnings("unchecked") HashMap<String, Object> item = (HashMap<String, Object>) getItem(
                    position);
            return item.get(key);
        }

        /**
         * Positions are used as ids.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.private_playlistdetail_item, null);
                holder.imgView = (ImageView) convertView.findViewById(R.id.id_songitemIcon);
                holder.title = (TextView) convertView.findViewById(R.id.id_songInfo);
                holder.singer = (TextView) convertView.findViewById(R.id.singer);
                holder.imgBtn = (ImageButton) convertView.findViewById(R.id.id_delBtn);
                holder.moreBtn = (ImageButton) convertView.findViewById(R.id.id_moreImg);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //Bind the data efficiently with the holder.
            HashMap<String, Object> appInfo = mAppList.get(position);
            if (appInfo != null) {
                try {
                    // An Integer is a drawable resource id; a String is a cover path decoded
                    // through FileUtil. Decode failures are logged and the row keeps whatever
                    // image it had.
                    if (appInfo.get("itemImage") instanceof Integer) {
                        holder.imgView.setImageResource((Integer) appInfo.get("itemImage"));
                    } else if (appInfo.get("itemImage") instanceof String) {
                        Bitmap bm = FileUtil.getLocalAlbumImg((String) appInfo.get("itemImage"));
                        holder.imgView.setImageBitmap(bm);
                    }
                } catch (Exception e) {
                    LogUtil.e(getClass().getName(), "", e);
                }

                holder.title.setText((String) appInfo.get("itemDescription"));
                holder.singer.setText((String) appInfo.get("singer"));
                // Listeners are set on every bind because recycled views still carry the previous
                // row's position and track.
                holder.imgBtn.setOnClickListener(new delSongItems(position));
                // In play mode only the "more" button shows and gets this row's track; in edit
                // mode only the delete button shows.
                if (editFlag == 0) {
                    holder.imgBtn.setVisibility(View.GONE);
                    holder.moreBtn.setVisibility(View.VISIBLE);
                    PlayListItem operatedItem = (PlayListItem) appInfo.get("playListItem");
                    holder.moreBtn.setOnClickListener(new MoreClickListener(operatedItem));
                } else {
                    holder.imgBtn.setVisibility(View.VISIBLE);
                    holder.moreBtn.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public final class ViewHolder {
            public ImageView imgView;
            public TextView title;
            public TextView singer;
            public ImageButton imgBtn;
            public ImageButton moreBtn;
        }

        class delSongItems implements android.view.View.OnClickListener {
            private int position;

            delSongItems(int pos) {
                position = pos;

            }

            /**
             * Shows a confirmation only when the click came from a delete button and no earlier
             * confirmation is still open.
             */
            public void onClick(View v) {
                int vid = v.getId();
                if (vid == holder.imgBtn.getId()
                        && (alertDialog == null || !alertDialog.isShowing())) {
                    AlertDialog.Builder builder = new Builder(mContext);
                    // The message names the row's title, read by position from the row maps.
                    builder.setTitle("删除提示").setIcon(android.R.drawable.ic_dialog_info).setMessage(
                            "你确定要删除歌曲《" + getObjectByKey("itemDescription", position) + "》吗？");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Looks up the track by row position in playList, relying on rows and
                            // playList sharing the same sorted order.
                            PlayListItem deletedItem = playList.getTrack(position);
                            deleteListItem(deletedItem);
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

}
