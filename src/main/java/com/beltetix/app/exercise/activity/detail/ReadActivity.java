/*
 * Shows a set of exercise questions, one ReadFragment per question, in a ReaderViewPager, with a
 * sliding-up panel that holds a six-column grid of question numbers for jumping between them. The
 * questions come from the DataContext query "test_list", keyed by the id and test_type of the Map
 * passed under the "param" extra. settingsMap is shared with every fragment and carries the
 * "isShowResult" flag, which the tools bar toggles between "0" and "1". Each time the pager's
 * primary page is set, ReadPagerAdapter.setPrimaryItem refreshes that fragment, the counter, the
 * favorite icon and counts, the font size and the day/night colors. It also stores the position in
 * the "user" preferences so a later visit can offer to resume there.
 */
package com.beltetix.app.exercise.activity.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.beltetix.app.exercise.cache.BitmapCache;
import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.app.exercise.activity.ReaderViewPager;
import com.beltetix.app.exercise.activity.favorite.FavoriteTopicAdapter;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadActivity extends AppCompatActivity {
    private Context context;
    private ImageView leftButton;

    private ImageView shadowView;
    private TextView titleText;
    private ReaderViewPager readerPager;
    private SlidingUpPanelLayout slidingPanel;
    private RecyclerView topicList;
    private FavoriteTopicAdapter topicAdapter;
    private ImageView favoriteIcon;

    /**
     * Map read from the "param" extra; its keys type_name, id and test_type are used for the
     * title, the question query and the resume-position preference key.
     */
    private Map paramMap;
    private List<Map> dataList;
    /**
     * Shared with every fragment through ReadFragment.newInstance; the only key used here is
     * "isShowResult", "0" to hide answers and "1" to show them.
     */
    private Map settingsMap;

    public BitmapCache bitmapCache;
    public DiskImageCache diskImageCache;

    /**
     * currentPage/previousPage follow pager selection and currentTopic/previousTopic follow grid
     * taps; each pair is handed to topicAdapter so it can update both the new and the old cell.
     * All four start at 0.
     */
    private int currentPage;
    private int previousPage;
    private int currentTopic;
    private int previousTopic;
    /**
     * Kept in step with favoriteIcon: set in setPrimaryItem from a favorites lookup and flipped by
     * the icon's click handler.
     */
    private int favoriteState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);

        settingsMap = new HashMap();
        settingsMap.put("isShowResult", "0");// 开始不需要显示答案
        bitmapCache = new BitmapCache(this);
        diskImageCache = new DiskImageCache();
        
        favoriteState = 1; // 1 表示未收藏，点击即收藏

        context = this;
        Intent intent = this.getIntent();
        paramMap = (Map) intent.getSerializableExtra("param");
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText((String) paramMap.get("type_name"));

        leftButton = (ImageView) findViewById(R.id.left_btn);
        // The back arrow asks for confirmation with the same dialog as onBackPressed, then
        // finishes with a right-slide animation.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showConfirmDialog(context,"\u63d0\u793a\u4fe1\u606f", "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\uff1f", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        // 跳转之后的动画
                        ReadActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });

        DataContext dataContext = DataContext.getContext();
        // The argument is a query string built from the param map; for example, id 12 and
        // test_type 3 give "a=12&b=3".
        DaoResult result = dataContext.doBexById("test_list", "a=" + paramMap.get("id") + "&b=" + paramMap.get("test_type"));
        // A flag below 1 only shows an error dialog; execution continues with whatever items the
        // result holds.
        if (result.getFlag() < 1L) {
            DialogUtil.showDialog(this, "", "test_list\u67e5\u8be2\u9519\u8bef");
        }
        dataList = result.getItems();
        Log.i("dataList.size=", dataList.size() + "");

        initSlidingPanel();
        initTopicList();

        // topicAdapter is created by initTopicList just above, so the grid gets one cell per
        // loaded question.
        if (topicAdapter != null) {
            topicAdapter.setItems(dataList);
        }

        // dataList must be loaded before this call, because the pager adapter's getCount and
        // getItem read it.
        initPager();

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        // The favorite icon is built in code as a 35dp square with a 10dp right margin, vertically
        // centered at the right edge of the title bar; its image and click handler are set later,
        // in setPrimaryItem.
        favoriteIcon = new ImageView(this);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        iconLayoutParams.height = AppUtils.dp2px(this, 35.0F);
        iconLayoutParams.width = AppUtils.dp2px(this, 35.0F);
        iconLayoutParams.rightMargin = AppUtils.dp2px(this, 10.0F);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        favoriteIcon.setLayoutParams(iconLayoutParams);
        titleLayout.addView(favoriteIcon);

        // 根据模式白天夜晚显示颜色
        SharedPreferences sharedPreferences = this.getSharedPreferences("user", AppCompatActivity.MODE_PRIVATE);
        // A stored value of 1 selects the dark colors; any other value, including the default 0,
        // selects the day colors. setPrimaryItem repeats this check, so each page follows the same
        // setting.
        if (sharedPreferences.getInt("com.beltetix.app.exercise.fragment.nightMode", 0) == 1) {
            titleLayout.setBackgroundColor(Color.parseColor("#1d232f"));
            LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
            dragView.setBackgroundColor(Color.parseColor("#1d232f"));
        } else {
            titleLayout.setBackgroundColor(Color.parseColor("#13b167"));
            LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
            dragView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // The key joins id and test_type, for example "...history_12_3". setPrimaryItem stores
        // only positions above 0, so a positive value means the user last left past the first
        // question.
        if (sharedPreferences.getInt("com.beltetix.app.exercise.activity.history_"
            + paramMap.get("id") + "_" + paramMap.get("test_type"),0) > 0) {
            DialogUtil.showConfirmDialog(this, "\u63d0\u793a\u4fe1\u606f", "\u56de\u5230\u4e0a\u6b21\u7ec3\u4e60\u9898\u76ee\uff1f",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String dataCode = "com.beltetix.app.exercise.activity.history_" + paramMap.get("id") + "_" + paramMap.get("test_type");
                        SharedPreferences sharedPreferences = getSharedPreferences("user", AppCompatActivity.MODE_PRIVATE);
                        int startIndex = sharedPreferences.getInt(dataCode, 0);
                        // A smooth jump to the saved index. When the page changes, the pager calls
                        // setPrimaryItem, which saves this position again.
                        readerPager.setCurrentItem(startIndex, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        }
    }

    private void initPager() {
        shadowView = (ImageView) findViewById(R.id.shadowView);
        readerPager = (ReaderViewPager) findViewById(R.id.readerViewPager);
        readerPager.setAdapter(new ReadPagerAdapter(getSupportFragmentManager()));
        readerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the shadow at the pager's right edge while idle and slides it left as the
                // drag grows; for example, width 1080 with a 270 px offset gives translationX 810.
                shadowView.setTranslationX(readerPager.getWidth() - positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // previousPage is updated last, so the next selection reports this page as the
                // previous one.
                currentPage = position;
                topicAdapter.setCurrentPosition(currentPage);
                topicAdapter.setPreviousPosition(previousPage);
                previousPage = currentPage;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds the question-number grid with six columns and wires taps on it to the pager.
     */
    private void initTopicList() {
        topicList = (RecyclerView) findViewById(R.id.list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        topicAdapter = new FavoriteTopicAdapter(this);
        topicList.setLayoutManager(gridLayoutManager);
        topicList.setAdapter(topicAdapter);

        // 点击事件
        topicAdapter.setOnTopicClickListener(new FavoriteTopicAdapter.TopicClickListener() {
            @Override
            public void onTopicClick(FavoriteTopicAdapter.TopicViewHolder view, int position) {
                // Tapping a cell closes an open panel, restores the tools bar, then moves the
                // pager. A page change there also fires onPageSelected, so the adapter receives
                // positions from both pairs.
                currentTopic = position;
                Log.i("\u70b9\u51fb\u4e86==>", "" + position);
                // EXPANDED and ANCHORED both count as open; the tools bar was hidden when the
                // panel was expanded by the card buttons.
                if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    LinearLayout tools = (LinearLayout) findViewById(R.id.tools);
                    tools.setVisibility(View.VISIBLE);
                }
                readerPager.setCurrentItem(position);

                topicAdapter.setCurrentPosition(currentTopic);
                topicAdapter.setPreviousPosition(previousTopic);
                previousTopic = currentTopic;
            }
        });
    }

    /**
     * Sizes the panel to 80% of the display height (1920 px gives 1536) and wires the panel's fade
     * area, the setup popup, the answer toggle and both card buttons.
     */
    private void initSlidingPanel() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        LinearLayout slidingLayout = (LinearLayout) findViewById(R.id.dragView);
        slidingLayout.setLayoutParams(new SlidingUpPanelLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * 0.8F)));
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("", "onPanelStateChanged " + newState);
            }
        });
        // Tapping the faded area outside the panel collapses it and shows the tools bar again.
        slidingPanel.setFadeOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                LinearLayout tools = (LinearLayout) findViewById(R.id.tools);
                tools.setVisibility(View.VISIBLE);
            }
        });

        // 增加点击事件
        ImageView toolsSetupImage = (ImageView) findViewById(R.id.tools_setup_image);
        // 点击事件
        toolsSetupImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup and its four listeners are created anew on each tap. The 400 px width
                // passed to the constructor is replaced by MATCH_PARENT; the height stays at 128
                // px.
                View popupView = getLayoutInflater().inflate(R.layout.activity_read_setup_tools, null);
                PopupWindow popupWindow = new PopupWindow(popupView, 400, 128);
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                ColorDrawable dw = new ColorDrawable(Color.parseColor("#FFFFFF"));
                popupWindow.setBackgroundDrawable(dw);
                // Focusable and outside-touchable, so a touch outside the popup closes it; it is
                // placed 16 px up from the bottom of the setup image.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.update();
                popupWindow.showAsDropDown(toolsSetupImage, 0, -16);

                // The rjms image applies the day colors to the title bar and panel and calls the
                // current fragment's setDayMode. setPrimaryItem still applies colors from the
                // stored nightMode preference on each page change.
                ImageView rjms = (ImageView) popupView.findViewById(R.id.rjms_image);
                rjms.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
                        titleLayout.setBackgroundColor(Color.parseColor("#13b167"));

                        LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
                        dragView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                        ReadPagerAdapter pager = (ReadPagerAdapter) readerPager.getAdapter();
                        ReadFragment fragment = pager.currentFragment;
                        fragment.setDayMode();
                    }
                });

                // The ztzd and ztjx images forward to the current fragment's increaseFontSize and
                // decreaseFontSize; setPrimaryItem calls applyFontSize on every page.
                ImageView ztzd = (ImageView) popupView.findViewById(R.id.ztzd_image);
                ztzd.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReadPagerAdapter pager = (ReadPagerAdapter) readerPager.getAdapter();
                        ReadFragment fragment = pager.currentFragment;
                        fragment.increaseFontSize();
                    }
                });


                ImageView ztjx = (ImageView) popupView.findViewById(R.id.ztjx_image);
                ztjx.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReadPagerAdapter pager = (ReadPagerAdapter) readerPager.getAdapter();
                        ReadFragment fragment = pager.currentFragment;
                        fragment.decreaseFontSize();
                    }
                });

                // The yjms image mirrors rjms with the dark colors and the fragment's
                // setNightMode.
                ImageView yjms = (ImageView) popupView.findViewById(R.id.yjms_image);
                yjms.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
                        titleLayout.setBackgroundColor(Color.parseColor("#1d232f"));

                        LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
                        dragView.setBackgroundColor(Color.parseColor("#1d232f"));

                        ReadPagerAdapter pager = (ReadPagerAdapter) readerPager.getAdapter();
                        ReadFragment fragment = pager.currentFragment;
                        fragment.setNightMode();
                    }
                });
            }
        });

        // 显示/隐藏答案按钮
        final ImageView toolsViewImage = (ImageView) findViewById(R.id.tools_view_image);
        // Users without VIP access get the upgrade dialog, and the flag stays as it was. Otherwise
        // the flag flips in the shared settingsMap and the icon swaps; only the current fragment
        // is refreshed, and other pages pick up the flag when they become primary.
        toolsViewImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReadPagerAdapter pager = (ReadPagerAdapter) readerPager.getAdapter();
                ReadFragment fragment = pager.currentFragment;

                if (!AppUtils.hasVipAccess(context)) {
                    AppUtils.showUpgradeDialog(context);
                    return;
                }

                if ("1".equals(settingsMap.get("isShowResult"))) {
                    settingsMap.put("isShowResult", "0");
                    toolsViewImage.setImageResource(R.drawable.tools_view);
                    fragment.refreshList();
                } else {
                    settingsMap.put("isShowResult", "1");
                    toolsViewImage.setImageResource(R.drawable.tools_view_s);
                    fragment.refreshAfterAnswer();
                }
            }
        });

        // 不响应点击事件
        slidingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // 卡片按钮
        ImageView toolsCardImage = (ImageView) findViewById(R.id.tools_card_image);
        // The card image and card text both expand the panel and hide the tools bar; every
        // collapse path shows the bar again.
        toolsCardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                LinearLayout tools = (LinearLayout) findViewById(R.id.tools);
                tools.setVisibility(View.GONE);
            }
        });

        // 卡片文字按钮
        TextView toolsCardTextView = (TextView) findViewById(R.id.tools_card_TextView);
        // This TextView also shows the "current/total" counter set in setPrimaryItem.
        toolsCardTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                LinearLayout tools = (LinearLayout) findViewById(R.id.tools);
                tools.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back press closes an open panel first; only when the panel is collapsed does it ask
        // whether to exit.
        if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            LinearLayout tools = (LinearLayout) findViewById(R.id.tools);
            tools.setVisibility(View.VISIBLE);
        } else {
            DialogUtil.showConfirmDialog(context,"\u63d0\u793a\u4fe1\u606f", "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\uff1f", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    // 跳转之后的动画
                    ReadActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }


    /**
     * Advances one page with a smooth scroll; ViewPager clamps a request past the last page to the
     * last page.
     */
    public void showNextPage() {
        int nextPage = readerPager.getCurrentItem() + 1;
        if (nextPage < 0) {
            nextPage = 0;
        }
        readerPager.setCurrentItem(nextPage, true);
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem runs only
     * for positions that have no fragment yet.
     */
    class ReadPagerAdapter extends FragmentPagerAdapter {
        public ReadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Set on each setPrimaryItem call and read by all the tool buttons; it is null until the
         * pager first sets a primary item.
         */
        ReadFragment currentFragment;

        @Override
        public Fragment getItem(int position) {
            Map map = dataList.get(position);
            // Writes a 1-based "sequence_number" into the shared question map, so position 0
            // becomes "1". The counter and the VIP limit on favorites read it.
            map.put("sequence_number", "" + (position + 1));
            return ReadFragment.newInstance(map, settingsMap);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this on each populate pass, not only when the page changes, so the
            // database lookup, the listener setup and the preference write below can run many
            // times for one page.
            currentFragment = (ReadFragment) object;
            super.setPrimaryItem(container, position, object);
            ReadPagerAdapter pagerAdapter = (ReadPagerAdapter) readerPager.getAdapter();
            // This is the same fragment that was just stored in currentFragment.
            ReadFragment fragment = pagerAdapter.currentFragment;
            // A null rootView means the fragment's view does not exist yet; all UI work is then
            // skipped, but the position below is still saved.
            if (currentFragment.rootView != null) {
                // Uses the same "0"/"1" split as the answer toggle: refreshList when answers are
                // hidden, refreshAfterAnswer when they are shown.
                if ("0".equals(settingsMap.get("isShowResult"))) {
                    fragment.refreshList();
                } else {
                    fragment.refreshAfterAnswer();
                }

                TextView sequence_number = (TextView) findViewById(R.id.tools_card_TextView);
                Map question = fragment.question;
                // For example, the fifth of 40 questions shows "5/40".
                sequence_number.setText(question.get("sequence_number") + "/" + dataList.size());

                // 收藏图标
                DataContext dataContext = DataContext.getContext();
                // The question is a favorite when this lookup returns any row; an empty list sets
                // state 1 and shows the add icon. The same "1" is passed to addFavorite and
                // removeFavorite.
                DaoResult result = dataContext.doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=1");
                List<Map> s = result.getItems();
                if (s.size() == 0) {
                    favoriteState = 1;
                    favoriteIcon.setImageResource(R.drawable.favorites_add);
                }
                else
                {
                    favoriteState = 0;
                    favoriteIcon.setImageResource(R.drawable.favorites_remove);
                }
                // index 0 of the returned array is shown as the favorite count and index 1 as the
                // error count below.
                int[] favoriteCounts = fragment.getChapterCounts(question);
                TextView favoriteText = (TextView) findViewById(R.id.favorite_textView);
                favoriteText.setText("\u6536\u85cf\u6570:" + favoriteCounts[0]);
                // Each pass replaces the icon's listener; the new one captures this pass's
                // question map.
                favoriteIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadPagerAdapter pagerAdapter = (ReadPagerAdapter) readerPager.getAdapter();
                        ReadFragment fragment = pagerAdapter.currentFragment;

                        // Favoriting is limited by position: if getDefaultCount returns 20,
                        // question 21 needs VIP access while question 20 does not.
                        if (Integer.parseInt((String)fragment.question.get("sequence_number")) > AppUtils.getDefaultCount() && !AppUtils.hasVipAccess(context)) {
                            AppUtils.showUpgradeDialog(context);
                            return;
                        }

                        // The database change, favoriteState and the icon flip together; the
                        // counts are read again afterwards so the label reflects the change.
                        if (favoriteState == 1) {
                            fragment.addFavorite(question, "1");
                            DialogUtil.showToast(context, "\u6536\u85cf\u6210\u529f!");
                            favoriteState = 0;
                            favoriteIcon.setImageResource(R.drawable.favorites_remove);
                        } else if (favoriteState == 0) {
                            fragment.removeFavorite(question, "1");
                            favoriteState = 1;
                            favoriteIcon.setImageResource(R.drawable.favorites_add);
                        }

                        int[] favoriteCounts = fragment.getChapterCounts(question);
                        TextView favoriteText = (TextView) findViewById(R.id.favorite_textView);
                        favoriteText.setText("\u6536\u85cf\u6570:" + favoriteCounts[0]);
                    }
                });

                // The counts are read a second time here to take the error count from index 1.
                int[] errorCounts = fragment.getChapterCounts(question);
                TextView errorText = (TextView) findViewById(R.id.error_textView);
                errorText.setText("\u9519\u8bef\u6570:" + errorCounts[1]);
                fragment.applyFontSize();

                // 设置模式
                RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
                SharedPreferences sharedPreferences = getSharedPreferences("user", AppCompatActivity.MODE_PRIVATE);
                // Unlike onCreate, this also switches the fragment's own mode, so each page
                // matches the stored setting.
                if (sharedPreferences.getInt("com.beltetix.app.exercise.fragment.nightMode", 0) == 1) {
                    titleLayout.setBackgroundColor(Color.parseColor("#1d232f"));
                    LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
                    dragView.setBackgroundColor(Color.parseColor("#1d232f"));
                    fragment.setNightMode();
                } else {
                    titleLayout.setBackgroundColor(Color.parseColor("#13b167"));
                    LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
                    dragView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    fragment.setDayMode();
                }

                fragment.showStatistics();
            }

            //保存上次的位置
            if (position > 0) {
                // Only positions above 0 are written, so the stored value keeps the last positive
                // page; commit writes it synchronously on the main thread.
                String dataCode = "com.beltetix.app.exercise.activity.history_"
                        + paramMap.get("id") + "_" + paramMap.get("test_type");
                SharedPreferences sharedPreferences = getSharedPreferences("user", AppCompatActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(dataCode, position);
                editor.commit();
            }
        }
    }
}
