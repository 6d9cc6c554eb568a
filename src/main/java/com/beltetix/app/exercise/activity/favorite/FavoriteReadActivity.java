/*
 * Shows saved or wrong-answer questions one per page in a swipeable reader, with a slide-up panel
 * holding a grid of question numbers for jumping between them. onCreate loads the records with the
 * "favorite_list_byIDs" query built from the intent's "param" map, then builds the panel, the
 * number grid and the pager in that order. The pager adapter and the grid share the one listData
 * list, and the info map carries the "isShowResult" flag into every page fragment. Each time the
 * pager settles on a page, setPrimaryItem records currentIndex and refreshes the position label,
 * the favorite button and the day/night colours. The remove button deletes listData[currentIndex]
 * from storage and rebuilds the pager.
 */
package com.beltetix.app.exercise.activity.favorite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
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
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏\错题 阅读
 */
public class FavoriteReadActivity extends AppCompatActivity {

    private ImageView  leftButton;
    private TextView titleText;

    public BitmapCache bitmapCache;

    public DiskImageCache diskImageCache;

    /**
     * Set only in setPrimaryItem, and only once that page's view exists; the remove button uses it
     * as the index into listData.
     */
    private int currentIndex;// 当前页下标

    private Context context;

    /**
     * Recomputed for each primary page from the favorite_list_byID query, then flipped by
     * favoriteButton clicks.
     */
    private int favoriteState;// 1表示未收藏，0表示已收藏

    private ReaderViewPager readerPager;

    private ImageView shadowView;

    private SlidingUpPanelLayout mLayout;

    private RecyclerView list;
    private FavoriteTopicAdapter adapter;
    /**
     * One list shared by the pager adapter (getItem, getCount) and the grid (through setItems);
     * the remove handler changes it in place, so both views must be refreshed after that.
     */
    private List<Map> listData;
    /**
     * Updated by grid clicks; currentPage and previousPage below are updated by pager swipes, and
     * the two pairs are kept separately.
     */
    private int currentTopic;// 当前页selection
    private int previousTopic;// 前页selection

    private ImageView favoriteButton;

    /**
     * Serializable map from the intent extra "param": "a" and "b" go into the list query, and "c"
     * picks "error" or "favorite" mode; onCreate reads it without a null check.
     */
    private Map params;

    private int currentPage;// 当前页selection
    private int previousPage;// 前页selection

    /**
     * Passed to every page fragment through newInstance; "isShowResult" holds "0" or "1" and is
     * flipped by the tools view icon.
     */
    private Map info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_read);
        info = new HashMap();
        info.put("isShowResult", "0");
        bitmapCache = new BitmapCache(this);
        diskImageCache = new DiskImageCache();
        currentIndex = 0;
        favoriteState = 1;

        context = this;

        params = (Map) getIntent().getSerializableExtra("param");

        titleText = (TextView) findViewById(R.id.title_text);

        // Any "c" value other than these two leaves the title text from the layout.
        if ("error".equals(params.get("c"))) {
            titleText.setText("错题库");
        } else if ("favorite".equals(params.get("c"))) {
            titleText.setText("收藏库");
        }

        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.showConfirmDialog(context, "提示信息", "您确定要退出？",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        finish();
                                        overridePendingTransition(R.anim.right_in, R.anim.right_out);

                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }
                        );

                    }
                });

        // Built by string concatenation, for example a=3 and b=7 give "a=3&b=7".
        DaoResult dao = DataContext.getContext().doBexById("favorite_list_byIDs", "a=" + params.get("a") + "&b=" + params.get("b"));

        // A flag below 1 only shows an error dialog; execution continues and still reads the
        // items.
        if (dao.getFlag() < 1) {
            // 查询失败提示
            DialogUtil.showDialog(this, "", "favorite_list_byIDs查询错误");
        }

        listData = dao.getItems();

        Log.i("dataList.size=", "" + listData.size());

        // The grid adapter is created before the pager so that the pager's onPageSelected listener
        // finds it; the panel comes first because its handlers are attached to views that already
        // exist.
        initSlidingPanel(); // 初始化可滑动的面板
        initRecyclerView(); // 初始化试题编号列表

        // initRecyclerView has just created adapter, so this hands the grid the same list instance
        // the pager reads.
        if (adapter != null) {
            // 刷新数据
            adapter.setItems(listData);
        }
        initViewPager(); // 初始化阅读器页面（阅读层）

        // 初始化标题部分的控件
        RelativeLayout mRelativeLayouttitle = (RelativeLayout) findViewById(
                R.id.title_layout);
        // Added in code to the title bar as a 35dp square, vertically centred at the right with a
        // 10dp margin; its image and click handler are set per page in setPrimaryItem.
        favoriteButton = new ImageView(this);
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
                0, 0);
        mLayoutParams.height = AppUtils.dp2px(this, 35);
        mLayoutParams.width = AppUtils.dp2px(this, 35);
        mLayoutParams.rightMargin = AppUtils.dp2px(this, 10);
        mLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        favoriteButton.setLayoutParams(mLayoutParams);
        mRelativeLayouttitle.addView(favoriteButton);

        // 判断当前的阅读模式，设置相应的颜色
        SharedPreferences sharedPreference = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Night mode is 1 in the "user" preferences; any other value, including the default 0,
        // gives the day colours; setPrimaryItem repeats this check and also applies it to the page
        // fragment.
        int mode = sharedPreference.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        if (mode == 1) {
            mRelativeLayouttitle.setBackgroundColor(
                    Color.parseColor("#1d232f"));

            // 设置背景色
            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
            mLinearLayout.setBackgroundColor(
                    Color.parseColor("#1d232f"));

        } else {
            mRelativeLayouttitle.setBackgroundColor(
                    Color.parseColor("#13b167"));

            // 设置背景色
            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
            mLinearLayout.setBackgroundColor(
                    Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * 初始化阅读层
     */
    private void initViewPager() {
        shadowView = (ImageView) findViewById(R.id.shadowView);
        readerPager = (ReaderViewPager) findViewById(R.id.readerViewPager);
        readerPager.setAdapter(new ReaderPagerAdapter(getSupportFragmentManager()));
        readerPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // The shadow follows the incoming page's left edge: with width 1080 and
                        // offset 300 px it sits at 780, and at offset 0 it sits at 1080, just off
                        // screen.
                        shadowView.setTranslationX(
                                readerPager.getWidth() - positionOffsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Highlights the new number in the grid, clears the old one, and then
                        // remembers the new page for the next swipe.
                        currentPage = position;
                        adapter.setCurrentPosition(currentPage);// 设置当前页selection
                        adapter.setPreviousPosition(previousPage);// 消除前页selection
                        previousPage = currentPage;

                    }

                    @Override
                    public void onPageScrollStateChanged(int position) {
                    }
                });
    }

    /**
     * 初始化滚动列表
     */
    private void initRecyclerView() {
        list = (RecyclerView) findViewById(R.id.list);
        // With 6 columns, 20 questions fill 4 rows: 3 full rows and 2 cells in the last.
        final GridLayoutManager manager = new GridLayoutManager(this, 6);// 创建布局管理,第二个参数为列数
        adapter = new FavoriteTopicAdapter(this);// 创建数据适配器

        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        adapter.setOnTopicClickListener(
                new FavoriteTopicAdapter.TopicClickListener() {
                    @Override
                    //点击数据列表item
                    public void onTopicClick(FavoriteTopicAdapter.TopicViewHolder holder,
                                             int position) {
                        // A grid tap collapses the panel if it is open and brings back the toolbar
                        // that the card icon hid, then jumps the pager and moves the grid
                        // highlight.
                        currentTopic = position;// 设置当前页selection


                        Log.i("点击了==>", "" + position);

                        // 收起面板
                        if (mLayout != null &&
                                (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                                        mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            // 显示工具
                            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.tools);
                            mLinearLayout.setVisibility(View.VISIBLE);

                        }

                        // 切换到点击的试题
                        readerPager.setCurrentItem(
                                position);
                        // 设置当前页选择
                        adapter.setCurrentPosition(currentTopic);
                        // 取消 上一页选择
                        adapter.setPreviousPosition(previousTopic);
                        previousTopic = currentTopic;

                    }
                });
    }

    /**
     * 初始化可滑动的面板
     */
    private void initSlidingPanel() {
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The drag panel is sized to 80% of the screen height, for example 1920 px gives 1536 px.
        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();

        // These params replace any from the layout, so the width is forced to MATCH_PARENT as
        // well.
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
        // 重新设置dragView的高度
        SlidingUpPanelLayout.LayoutParams layoutParams = new SlidingUpPanelLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.8f));
        mLinearLayout.setLayoutParams(layoutParams);

        //设置面板监听器
        mLayout.addPanelSlideListener(
                new SlidingUpPanelLayout.PanelSlideListener() {

                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        // Both panel callbacks only log.
                        Log.i("", "onPanelSlide, offset " + slideOffset);
                    }

                    @Override
                    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                              SlidingUpPanelLayout.PanelState newState) {
                        Log.i("", "onPanelStateChanged " + newState);
                    }
                });

        //设置点击事件阴影面板（界面上半部分）
        mLayout.setFadeOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 收起面板

                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        // 显示工具条
                        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.tools);
                        // Tapping the dimmed area above the open panel collapses it and restores
                        // the toolbar.
                        mLinearLayout.setVisibility(View.VISIBLE);

                    }
                });

        //设置弹出窗口
        final ImageView mImageView = (ImageView) findViewById(R.id.tools_setup_image);
        mImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 设置弹出窗口
                        View mOptView = getLayoutInflater().inflate(
                                R.layout.activity_read_setup_tools,
                                null);

                        // A new popup is inflated on each tap; the 400-pixel width is replaced by
                        // MATCH_PARENT just below. Being focusable and outside-touchable with a
                        // background lets a tap outside close it.
                        final PopupWindow mPopupWindow = new PopupWindow(
                                mOptView,
                                400,
                                128);
                        mPopupWindow.setWidth(
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        mPopupWindow.setBackgroundDrawable(
                                new ColorDrawable(Color.parseColor("#FFFFFF")));
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.setOutsideTouchable(true);
                        mPopupWindow.update();

                        // The y offset of -16 lifts it 16 px above the normal drop-down spot under
                        // the setup icon.
                        mPopupWindow.showAsDropDown(
                                mImageView,
                                0,
                                -16);


                        // 日间模式图标
                        ImageView mImageViewrjms = (ImageView) mOptView.findViewById(R.id.rjms_image);
                        mImageViewrjms.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // 标题
                                        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(
                                                R.id.title_layout);
                                        // Recolours the title and panel, then the current page;
                                        // this handler writes no preference itself, and
                                        // setPrimaryItem re-reads nightMode when the next page
                                        // becomes primary.
                                        mRelativeLayout.setBackgroundColor(
                                                Color.parseColor("#13b167"));

                                        // 设置背景色
                                        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
                                        mLinearLayout.setBackgroundColor(
                                                Color.parseColor("#FFFFFF"));

                                        // 将当前fragment设置为日间模式
                                        FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
                                        mTestReadFragment.setDayMode();


                                    }
                                });

                        // 字体增大
                        ImageView mImageViewzt = (ImageView) mOptView.findViewById(R.id.ztzd_image);
                        mImageViewzt.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
                                        // Only the current page changes here; setPrimaryItem calls
                                        // applyFontSize for each page that becomes primary.
                                        mTestReadFragment.increaseFontSize();

                                    }
                                });

                        // 字体减小
                        ImageView mImageViewztjx = (ImageView) mOptView.findViewById(R.id.ztjx_image);
                        mImageViewztjx.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
                                        mTestReadFragment.decreaseFontSize();
                                    }
                                });

                        // 夜间模式
                        ImageView mImageViewyjms = (ImageView) mOptView.findViewById(R.id.yjms_image);
                        mImageViewyjms.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // 标题
                                        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.title_layout);
                                        mRelativeLayout.setBackgroundColor(
                                                Color.parseColor("#1d232f"));

                                        // 设置背景色
                                        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
                                        mLinearLayout.setBackgroundColor(
                                                Color.parseColor("#1d232f"));

                                        // 将当前fragment设置为夜间模式
                                        FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
                                        mTestReadFragment.setNightMode();
                                    }
                                });
                    }
                });

        // 工具条查看图标
        final ImageView mImageViewView = (ImageView) findViewById(R.id.tools_view_image);
        mImageViewView.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Any value other than "1" counts as off, so the first tap from the
                        // initial "0" sets "1", swaps the icon and refreshes the page. Because
                        // info is shared, later pages pick up the flag in setPrimaryItem.
                        String isShowResult = (String) info.get("isShowResult");
                        FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;

                        if ("1".equals(isShowResult)) {
                            info.put("isShowResult", "0");
                            mImageViewView.setImageResource(R.drawable.tools_view);
                            // 刷新页
                            mTestReadFragment.resetAnswer();

                        } else {
                            info.put("isShowResult", "1");
                            mImageViewView.setImageResource(R.drawable.tools_view_s);
                            // 刷新页
                            mTestReadFragment.refresh();
                        }

                    }


                });

        // 拦截面板上空白区域的点击
        mLinearLayout.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener makes the panel body take clicks on its empty areas instead
                        // of passing them to views beneath.
                        return;
                    }
                });

        // 设置工具栏上的卡片图标
        ImageView mImageTools = (ImageView) findViewById(R.id.tools_card_image);
        mImageTools.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 展开面板
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        // 隐藏工具条
                        LinearLayout mToolsLayout = (LinearLayout) findViewById(R.id.tools);
                        // The card icon and card text both open the panel and hide the toolbar;
                        // the grid tap, the fade tap and Back restore it.
                        mToolsLayout.setVisibility(View.GONE);
                    }
                });

        // 设置卡片文字区域
        TextView mCardTextView = (TextView) findViewById(R.id.tools_card_TextView);
        mCardTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 展开面板
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        // 隐藏工具条
                        LinearLayout mToolsLayout = (LinearLayout) findViewById(R.id.tools);
                        mToolsLayout.setVisibility(View.GONE);
                    }
                });

        ImageView removeImage = (ImageView) findViewById(R.id.remove_image);
        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is removed from the list first. The stored record is deleted with type
                // "2" in error mode and "1" in favorite mode; for other "c" values only the list
                // entry goes.
                Map mapItem = listData.get(currentIndex);
                listData.remove(currentIndex);

                if ("error".equals(params.get("c"))) {
                    updateFavorite(mapItem, "2");
                } else if ("favorite".equals(params.get("c"))) {
                    updateFavorite(mapItem, "1");
                }

                // When the last item was removed the index steps back: 5 items at index 4 leave 4
                // items, 4+1>4, so the index becomes 3. A middle removal keeps the index, which
                // now points at the next item. An empty list closes the screen before the pager is
                // touched.
                if (currentIndex + 1 > listData.size() & listData.size() != 0) {
                    currentIndex = currentIndex - 1;
                } else if (listData.size() == 0) {
                    // 关闭这个activity
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    return;
                }

                // A new adapter instance makes the pager rebuild every page, and getItem renumbers
                // "sequence_number" for the shifted positions.
                readerPager.setAdapter(new ReaderPagerAdapter(getSupportFragmentManager()));
                readerPager.getAdapter().notifyDataSetChanged();

                // 刷新数据
                adapter.setItems(listData);

                readerPager.setCurrentItem(currentIndex, true);

                TextView mCardTextView = (TextView) findViewById(R.id.tools_card_TextView);
                //测试试题索引
                FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
                // Shows "position/total", for example "3/4".
                mCardTextView.setText(mTestReadFragment.question.get("sequence_number") + "/" + listData.size());

            }
        });
    }

    /**
     * 从收藏库中删除试题，并删除用户收藏记录
     *
     * @param info
     * @param type
     */
    private void updateFavorite(Map info, String type) {
        //删除收藏库
        DaoResult daoResult = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + info.get("id") + "&b=" + type);
        // The removal runs only when the lookup for this id and type finds at least one row in
        // userdb.
        if (daoResult.getItems().size() > 0) {
            DataContext.getContext().doBexById("favorite_remove", "dataBaseName=userdb&a=" + info.get("id") + "&b=" + type);
        }

        //删除用户收藏记录（仅限User_type为2的用户）
        Map map = new HashMap();
        // A second deletion keyed by test_id, type and the stored mobile runs only when User_type
        // is "2"; otherwise the method returns after the userdb step.
        map.put("test_id", info.get("id") + "");
        map.put("type", type);
        //读取用户信息
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = preferences.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String type0 = preferences.getString("com.beltetix.app.exercise.activity.User_type", "");
        if (!"2".equals(type0)) {
            return;
        }
        map.put("mobile", mobile);
        DataContext.getContext().doBexById("user_favorite_del", map);
    }

    // 重写onBackPressed
    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel and shows the toolbar; only in any
        // other state, or with no panel, does it ask whether to leave.
        if (mLayout != null &&
                (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // 显示工具
            LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.tools);
            mLinearLayout.setVisibility(View.VISIBLE);

        } else {
            // 点击返回键退出
            DialogUtil.showConfirmDialog(context, "提示信息", "您确定要退出？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // 关闭这个activity
                            finish();
                            overridePendingTransition(R.anim.right_in, R.anim.right_out);

                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * 阅读页面的adapter
     */
    class ReaderPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The fragment last passed to setPrimaryItem, read by the toolbar handlers; it stays null
         * until that runs.
         */
        FavoriteReadFragment fragment;


        public ReaderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Writes "sequence_number" into the shared list entry itself, for example position 0
            // gives "1", so renumbering after a removal changes listData too.
            Map map = listData.get(position);
            map.put("sequence_number", "" + (position + 1));
            return FavoriteReadFragment.newInstance(map, info);
        }

        @Override
        public int getCount() {
            // Follows listData live, which is why the remove handler resets the adapter after it
            // changes the list.
            return listData.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Because every page counts as changed, notifyDataSetChanged destroys and recreates
            // all pages instead of reusing them.
            return POSITION_NONE;// 允许数据集改变时重建页面
        }

        /**
         * The pager can call this many times for the same page, so the query and listener setup
         * below repeat on each call once the view exists.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // 记录当前显示的fragment
            fragment = (FavoriteReadFragment) object;
            super.setPrimaryItem(container, position, object);


            FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
            // A null rootView means the fragment has not built its view yet, so every update is
            // skipped until it has; currentIndex changes only here.
            if (fragment.rootView != null) {
                currentIndex = position;
                // "0" clears the shown answers, and any other value redraws the page with results.
                if ("0".equals(info.get("isShowResult"))) {
                    mTestReadFragment.resetAnswer();
                } else {
                    mTestReadFragment.refresh();
                }

                TextView mCardTextView = (TextView) findViewById(R.id.tools_card_TextView);
                //测试试题索引
                Map question = mTestReadFragment.question;
                mCardTextView.setText(question.get("sequence_number") + "/" + listData.size());

                //显示收藏图片
                DaoResult daoResult = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + 1);
                if (daoResult.getItems().size() == 0) {
                    favoriteState = 1;
                    favoriteButton.setImageResource(R.drawable.favorites_add);
                } else {
                    favoriteState = 0;
                    favoriteButton.setImageResource(R.drawable.favorites_remove);
                }

                // A new listener replaces the old one each time and captures this page's question
                // map; adding shows a toast, removing does not.
                favoriteButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FavoriteReadFragment mTestReadFragment = ((ReaderPagerAdapter) readerPager.getAdapter()).fragment;
                                if (favoriteState == 1) {
                                    mTestReadFragment.addFavorite(question, "1");
                                    DialogUtil.showToast(context, "收藏成功!");
                                    favoriteState = 0;
                                    favoriteButton.setImageResource(R.drawable.favorites_remove);

                                } else if (favoriteState == 0) {
                                    mTestReadFragment.removeFavorite(question, "1");
                                    favoriteState = 1;
                                    favoriteButton.setImageResource(R.drawable.favorites_add);
                                }

                            }
                        });


                // 判断是否收藏可见
                if ("favorite".equals(params.get("c"))) {
                    // INVISIBLE keeps the button's space in the title bar; in error mode it stays
                    // visible.
                    favoriteButton.setVisibility(View.INVISIBLE);
                }


                // 将当前fragment设置为用户设定的字体大小
                mTestReadFragment.applyFontSize();

                // 判断当前的阅读模式，设置相应的颜色
                // 标题
                RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.title_layout);
                SharedPreferences sharedPreference = getSharedPreferences("user", Context.MODE_PRIVATE);
                int mode = sharedPreference.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
                // The same preference check as onCreate, now also applied to the page fragment.
                if (mode == 1) {
                    mRelativeLayout.setBackgroundColor(Color.parseColor("#1d232f"));

                    // 设置背景色
                    LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
                    mLinearLayout.setBackgroundColor(Color.parseColor("#1d232f"));

                    // 将fragment设置为夜间模式
                    mTestReadFragment.setNightMode();

                } else {
                    mRelativeLayout.setBackgroundColor(Color.parseColor("#13b167"));

                    // 设置背景色
                    LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.dragView);
                    mLinearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

                    // 将fragment设置为日间模式
                    mTestReadFragment.setDayMode();
                }

                // Called last, after the font and colour mode have been applied.
                mTestReadFragment.showStatistics();

            }
        }
    }
}
