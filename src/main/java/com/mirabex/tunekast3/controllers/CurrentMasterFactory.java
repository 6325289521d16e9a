/*
 * Builds switcher pages from a CurrentMaster's item list, one page per item. createPage inflates
 * the item layout and sizes the two text blocks and the image from heights cached in default
 * SharedPreferences. It then loads the item image through AtlasCache, posting the result on a
 * main-looper handler, and fills two TextLinesSwitchers with the item's lines and colours. Only
 * the most recently created page's layouts and switchers are held in fields. Building a page
 * destroys the previous switchers, and updateUi and setupText act on the latest page through the
 * shared line lists. checkClick broadcasts the current item's data, and dispose tears down the
 * switchers and the handler wrapper and marks the factory closed.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.views.TextLinesSwitcher;
import com.axhive.cache.atlas.AtlasCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Acts as the view-switcher page source and as the CurrentMasterAccess target, so metadata updates
 * rewrite the text of the page built last.
 */
public class CurrentMasterFactory extends BaseViewSwitcherFactory implements MetadataChangedReceiver.CurrentMasterAccess, ClosableEntity {
    public static final String INTENT_BREAKING_NEWS_DATA = "BREAING_NEWS_DATA";
    public static final String INTENT_TYPE = "CurrentMasterIntentType";

    public static int INTENT_DEFAULT = 0;
    public static int INTENT_BREAKING_NEWS = 1;
    public static int INTENT_BREAKING_NEWS_FINISH = 2;

    private static final String SHARED_NOW_PLAYING_HEIGHT = "SHARED_NOW_PLAYING_HEIGHT";
    private static final String SHARED_CURRENT_MASTER_IMAGE_HEIGHT = "SHARED_CURRENT_MASTER_IMAGE_HEIGHT";

    private AtlasCache currentMasterAtlasCache;
    private List<CurrentMasterItem> currentMasterItems;
    /**
     * Line lists for the title and text switchers; the same lists are reused for every page and
     * are cleared at the start of createPage and updateUi.
     */
    private ArrayList<String> textLine2 = new ArrayList<>();
    private ArrayList<String> textLine3 = new ArrayList<>();
    private boolean isClosed;
    private HandlerWrapper handlerWrapper;

    /**
     * Passed to AtlasCache as the requested image width.
     */
    private int width = 0;

    private int textColor2;
    private int textColor3;

    private RelativeLayout currentMasterTitleLayout;
    private RelativeLayout currentMasterTextLayout;
    private TextLinesSwitcher titleSwitcher;
    private TextLinesSwitcher textSwitcher;
    private Timer timerForText;
    /**
     * The value -1 means the height has not been read from preferences yet; each getter reads the
     * preference lazily and caches the result here.
     */
    private int cachedNowPlayingHeight = -1;
    private int cachedCurrentMasterImageHeight = -1;
    private boolean isBreakingNews;

    /**
     * pageQuantity comes from the item list size, or 0 when the list is null.
     */
    public CurrentMasterFactory(Context context,
                                CurrentMaster currentMaster, AtlasCache atlasCache, int width) {
        this.context = context;

        this.currentMasterAtlasCache = atlasCache;
        this.width = width;
        this.pageQuantity = 0;

        currentMasterItems = currentMaster.getCurrentMasterItems();

        isClosed = false;

        // Handler on the main looper; image-load callbacks post through it so that ImageView
        // updates run on the UI thread.
        handlerWrapper = new HandlerWrapper(context,
                new Handler(Looper.getMainLooper()), this);

        if (currentMasterItems != null) {
            pageQuantity = currentMasterItems.size();
        }
    }

    /**
     * Returns null for a null list or an out-of-range position; for example, position 3 with three
     * items gives null.
     */
    private CurrentMasterItem getCurrentMasterItem(int headerPosition) {
        CurrentMasterItem result = null;
        if (currentMasterItems != null && headerPosition >= 0
                && headerPosition < currentMasterItems.size()) {
            result = currentMasterItems.get(headerPosition);
        }
        return result;
    }

    /**
     * Nulls the switchers after destroying them, so isUIReady returns false afterwards.
     */
    public void dispose() {
        if (textSwitcher != null) {
            textSwitcher.onActivityDestroy();
            textSwitcher = null;
        }

        if (titleSwitcher != null) {
            titleSwitcher.onActivityDestroy();
            titleSwitcher = null;
        }
        isClosed = true;

        handlerWrapper.dispose();
        if (timerForText != null) {
            cancelTimerForText();
        }
    }

    @Override
    public void cancelTimerForText() {

    }

    @Override
    public void startTimerForText() {

    }

    /**
     * Requires createPage to have run first, since it uses the title and text layouts that
     * createPage stores. It re-applies the cached height, pushes colours and lines into the
     * switchers, and then sets visibility.
     */
    private void setupText() {
        ViewGroup.LayoutParams layoutParams = currentMasterTitleLayout
                .getLayoutParams();
        layoutParams.height = getNowPlayingBlockHeight();
        currentMasterTitleLayout.setLayoutParams(layoutParams);

        layoutParams = currentMasterTextLayout
                .getLayoutParams();
        layoutParams.height = getNowPlayingBlockHeight();
        currentMasterTextLayout.setLayoutParams(layoutParams);

        if (titleSwitcher != null) {
            titleSwitcher.setTextColor(textColor2);
            titleSwitcher.setTextLinesAndRestart(textLine2);
        }
        if (textSwitcher != null) {
            textSwitcher.setTextColor(textColor3);
            textSwitcher.setTextLinesAndRestart(textLine3);
        }

        // Visibility depends on the list size, not its content: a list holding only an empty or
        // null string still counts as one line and keeps its layout visible.
        if (textLine2.size() == 0) {
            currentMasterTitleLayout.setVisibility(View.GONE);
        } else {
            currentMasterTitleLayout.setVisibility(View.VISIBLE);
        }

        if (textLine3.size() == 0) {
            currentMasterTextLayout.setVisibility(View.GONE);
        } else {
            currentMasterTextLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the in-memory cache and persists the value with commit, so factories created later
     * read it from preferences.
     */
    public void setNowPlayingBlockHeight(int resultNowPlayingHeight) {
        cachedNowPlayingHeight = resultNowPlayingHeight;
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt(SHARED_NOW_PLAYING_HEIGHT, resultNowPlayingHeight);
        editor.commit();
    }

    /**
     * If nothing was ever stored, the value stays -1 and the preference is read again on each
     * call. Used as a height, -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the blocks fill
     * their parent until a height is set.
     */
    private int getNowPlayingBlockHeight() {
        if (cachedNowPlayingHeight == -1) {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            cachedNowPlayingHeight = preferences.getInt(
                    SHARED_NOW_PLAYING_HEIGHT, -1);
        }
        return cachedNowPlayingHeight;
    }

    public void setCurrentMasterImageHeight(int imageHeight) {
        cachedCurrentMasterImageHeight = imageHeight;
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, imageHeight);
        editor.commit();
    }

    /**
     * Follows the same lazy-read rule as getNowPlayingBlockHeight; an unset value of -1 makes the
     * image match its parent's height.
     */
    private int getCurrentMasterImageHeight() {
        if (cachedCurrentMasterImageHeight == -1) {
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            cachedCurrentMasterImageHeight = preferences
                    .getInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, -1);
        }
        return cachedCurrentMasterImageHeight;
    }

    @Override
    public View createPage(int position) {
        cancelTimerForText();
        // The page built last stops rotating its lines: this one replaces it.
        if (titleSwitcher != null) titleSwitcher.onActivityDestroy();
        if (textSwitcher != null) textSwitcher.onActivityDestroy();

        CurrentMasterItem item = getCurrentMasterItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = inflater.inflate(R.layout.curent_master_item, null);

        currentMasterTitleLayout = (RelativeLayout) result
                .findViewById(R.id.currentMasterTextLayoutTitle);
        currentMasterTextLayout = (RelativeLayout) result
                .findViewById(R.id.currentMasterTextLayoutText);

        // Heights are applied here and again in setupText, which also runs from updateUi.
        ViewGroup.LayoutParams layoutParams = currentMasterTitleLayout
                .getLayoutParams();
        layoutParams.height = getNowPlayingBlockHeight();
        currentMasterTitleLayout.setLayoutParams(layoutParams);

        layoutParams = currentMasterTextLayout.getLayoutParams();
        layoutParams.height = getNowPlayingBlockHeight();
        currentMasterTextLayout.setLayoutParams(layoutParams);

        final ImageView imageCurrentView = (ImageView) result
                .findViewById(R.id.currentMasterImageView);
        layoutParams = imageCurrentView.getLayoutParams();
        layoutParams.height = getCurrentMasterImageHeight();
        imageCurrentView.setLayoutParams(layoutParams);

        // New switchers are created for every page and replace the fields; the old ones were
        // destroyed at the top of this method.
        titleSwitcher = new TextLinesSwitcher(context);
        titleSwitcher.initializeUi(currentMasterTitleLayout,
                R.layout.current_master_text_lines_switcher);

        textSwitcher = new TextLinesSwitcher(context);
        textSwitcher.initializeUi(
                currentMasterTextLayout,
                R.layout.current_master_text_lines_switcher);

        // Reset so that a page with no item does not keep the flag from the previous page.
        isBreakingNews = false;

        if (item != null) {
            isBreakingNews = item.isBreakingNews();
            // The image is requested by URL, encoded URL, MD5 and width. The callback captures
            // this page's ImageView, so it still updates the right view after a newer page has
            // been built.
            currentMasterAtlasCache.loadOrGetDrawable(item.getCellImageUrl(),
                    MirabexAppUtils.encodeParameter(item.getCellImageUrl()),
                    item.getCellImageMd5(), width, null, true, null,
                    new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(Drawable drawable, Object context) {
                            handlerWrapper.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null drawable from the cache is replaced by the cache's
                                    // empty drawable.
                                    if (drawable == null) {
                                        imageCurrentView
                                                .setImageDrawable(currentMasterAtlasCache
                                                        .getEmptyDrawable());
                                    } else {
                                        imageCurrentView
                                                .setImageDrawable(drawable);
                                    }
                                }
                            });
                        }
                    }, handlerWrapper.getHandler());
        } else {
            imageCurrentView.setImageDrawable(currentMasterAtlasCache
                    .getEmptyDrawable());
        }

        // The lists are shared across pages, so the previous page's lines are dropped here.
        textLine2.clear();
        textLine3.clear();

        if (item != null) {
            textLine2.add(item.getLine2());
            textLine3.add(item.getLine3());
            // Colours are stored without the leading '#', which is prepended here, so "FF0000"
            // becomes "#FF0000". Empty or null falls back to white, and Color.parseColor throws
            // IllegalArgumentException on text it cannot parse.
            if (TextUtils.isEmpty(item.getLine2Color())) {
                textColor2 = Color.WHITE;
            } else {
                textColor2 = Color.parseColor("#" + item.getLine2Color());
            }
            if (TextUtils.isEmpty(item.getLine3Color())) {
                textColor3 = Color.WHITE;
            } else {
                textColor3 = Color.parseColor("#" + item.getLine3Color());
            }

            // If either line is empty, the item's extra text lines are appended to the title list
            // after line2, and the text list keeps its single entry. For example, line2 "A", line3
            // "" and extra lines ["B","C"] give a title list of ["A","B","C"] and a text list of
            // [""], which is still visible.
            if (TextUtils.isEmpty(item.getLine2()) || TextUtils.isEmpty(item.getLine3())) {
                textLine2.addAll(item.getTextLines());
            }
        }

        setupText();
        return result;
    }

    @Override
    public void checkClick(MotionEvent event) {
        // The item is chosen by the current page number; the event's coordinates are not read.
        int currentPage = getCurrentPageNumber();
        CurrentMasterItem item = getCurrentMasterItem(currentPage);
        if (item != null) {

            Intent intent = new Intent();
            intent.setAction("com.mirabex.DEMO_STATION.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type", item.getCellAtmType());
            intent.putExtra("action_url", item.getCellAtmUrl());
            intent.putExtra("line1", item.getLine1());
            intent.putExtra("line2", item.getLine2());
            intent.putExtra("img_url", item.getCellImageUrl());
            intent.putExtra("img_md5", item.getCellImageMd5());
            // Sent only when an item exists for the current page.
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void setPageQuantity(int pageQuantity) {
    }

    @Override
    public boolean isUIReady() {
        // True only between a createPage call and dispose.
        return titleSwitcher != null && textSwitcher != null;
    }

    /**
     * Replaces the title list with line1 and the text list with line2 on the page built last; the
     * next createPage resets them from its item.
     */
    @Override
    public void updateUi(String line1, String line2, int updateUnixtime) {
        textLine2.clear();
        textLine2.add(line1);
        textLine3.clear();
        textLine3.add(line2);
        setupText();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }
}
