/*
 * Runs a timed random test: onCreate loads the question rows for the id in the "param" intent
 * extra, picks up to 100 of them in random order, and shows one per page in a ReaderViewPager,
 * with a grid of question numbers in a sliding-up answer card. The pager adapter keeps the page on
 * screen as currentFragment, and the tool buttons, the favourite button and finishTest all act
 * through it. The settings map holds isShowResult and is shared with the grid adapter and each
 * page fragment. finishTest flips isShowResult from "0" to "1", so every view moves from answering
 * to showing results, and it is reached when the two-hour countdown ends or on submit.
 */
package com.beltetix.app.exercise.activity.testdetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.beltetix.app.exercise.activity.ReaderViewPager;
import com.beltetix.app.exercise.cache.BitmapCache;
import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TestReadActivity extends AppCompatActivity{

    private ReaderViewPager viewPager;
    private ImageView shadowView;
    private RecyclerView topicList;
    private SlidingUpPanelLayout slidingPanel;
    private ImageView leftButton;
    private ImageView favoriteButton;
    private TextView titleText;

    private TestTopicAdapter topicAdapter;
    /**
     * Picked question rows in display order; the pager, the grid and the scoring all index into
     * this one list, and each row gets "sequence_number" written into it and is read for
     * "myIsRight".
     */
    private List<Map> questionList;
    private Context context;
    public BitmapCache bitmapCache;
    public DiskImageCache diskImageCache;

    /**
     * The "param" intent extra; its "id" selects the question set, and together with "test_type"
     * it forms the saved-history key in setPrimaryItem.
     */
    private Map paramMap;
    /**
     * Shared by reference with the grid adapter and each page fragment; "isShowResult" is "0"
     * while answering and becomes "1" once finishTest has run.
     */
    private Map settings;//设置
    /**
     * Set from pager swipes and passed to the grid adapter with previousPage, so both the cell
     * being left and the cell being entered redraw.
     */
    private int currentPage;
    private int previousPage;
    /**
     * Kept apart from the page pair and updated only by taps on the grid cells.
     */
    private int currentTopic;
    private int previousTopic;
    /**
     * 1 means the current question is not a favourite, so the add icon shows, and 0 means it is;
     * setPrimaryItem resets it from the database on every call and the favourite button toggles
     * it.
     */
    private int favoriteState;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_read);
        settings = new HashMap();
        settings.put("isShowResult","0");
        bitmapCache = new BitmapCache(this);
        diskImageCache = new DiskImageCache();
        // Starts as "not a favourite" until the first page is checked against the database.
        favoriteState = 1;
        context = this;
        // Must be present, since paramMap.get("id") is called on it a few lines below.
        paramMap = (Map) this.getIntent().getSerializableExtra("param");

        titleText = (TextView)this.findViewById(R.id.title_text);
        titleText.setText("随机测试");
        leftButton = (ImageView)findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showConfirmDialog(context, "提示信息", "您确定要退出？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TestReadActivity.this.finish();
                                overridePendingTransition(R.anim.right_in, R.anim.right_out);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
        );
        // Fetches every row of the selected set; a flag below 1 only shows an error dialog, and
        // the code goes on with whatever items came back.
        DaoResult dao = DataContext.getContext().doBexById("random_test_list", "a=" + paramMap.get("id"));
        if (dao.getFlag() < 1) {
            DialogUtil.showDialog(this, "", "random_test_list查询错误");
        }
        // 计算总题数
        int dataLength = 100;
        // Caps the test at 100 questions: a set of 250 rows yields 100, and a set of 40 yields all
        // 40.
        if (dao.getItems().size() < 100) {
            dataLength = dao.getItems().size();
        }
        List pickedIndexes= new ArrayList();
        List pickedQuestions= new ArrayList();
        // Draws random indexes until dataLength distinct ones are found; a repeated index is
        // undone with i-- so that step runs again. Indexes are stored as strings, so indexOf
        // compares them as text. When dataLength equals the row count, every row is taken, only in
        // a new order.
        for (int i = 0; i < dataLength; i++) {
            int r=new Random().nextInt(dao.getItems().size());
            if (pickedIndexes.indexOf("" + r) == -1) {
                pickedIndexes.add("" + r);
                pickedQuestions.add(dao.getItems().get(r));
            } else {
                i--;
            }
        }
        questionList = pickedQuestions;
        // An empty set shows a dialog whose button closes the activity; the rest of onCreate still
        // runs with an empty list.
        if (dataLength == 0) {
            new AlertDialog.Builder(this).setTitle("提示信息").setMessage("智能出题只适合单选题、多选题和判断题。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TestReadActivity.this.finish();
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }
            }).show();
        }
        Log.i("dataList.size=", "" + questionList.size());

        final TextView timeText = (TextView) findViewById(R.id.time_TextView);
        // 7,200,000 ms is two hours, ticking once a second; the cast applies to the millis before
        // the division, so 7,199,000 ms is shown as 7199 seconds. When time runs out the test is
        // submitted as it stands.
        countDownTimer = new CountDownTimer(7200000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeText.setText(AppUtils.formatDuration((int) millisUntilFinished / 1000));
            }
            @Override
            public void onFinish() {
                finishTest();
            }
        }.start();

        // Order matters: the topic adapter must exist before initViewPager, whose page listener
        // calls it, and it must get its data before it can bind any cell.
        initSlidingPanel();
        initTopicList();

        if (topicAdapter != null) {
            topicAdapter.setData(questionList, settings);
        }
        initViewPager();

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        //添加收藏
        favoriteButton = new ImageView(this);
        // The favourite button is built in code as a 35 dp square, 10 dp from the right edge and
        // vertically centred in the title bar; its icon and click handler are set per page in
        // setPrimaryItem.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.height = AppUtils.dp2px(this, 35.0F);
        params.width = AppUtils.dp2px(this, 35.0F);
        params.rightMargin = AppUtils.dp2px(this, 10.0F);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        favoriteButton.setLayoutParams(params);
        titleLayout.addView(favoriteButton);
        // Reads the stored night-mode flag (1 = night) from the "user" preferences to colour the
        // title bar and the answer-card panel; setPrimaryItem repeats the same check on every page
        // change.
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        int nightMode = preferences.getInt("com.beltetix.app.exercise.fragment.nightMode",0);
        if(nightMode==1){
            titleLayout.setBackgroundColor(Color.parseColor("#1d232f"));
            ((LinearLayout)findViewById(R.id.dragView)).setBackgroundColor(Color.parseColor("#1d232f"));
        }else{
            titleLayout.setBackgroundColor(Color.parseColor("#13b167"));
            ((LinearLayout)findViewById(R.id.dragView)).setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        shadowView = (ImageView) findViewById(R.id.shadowView);
        viewPager = (ReaderViewPager) findViewById(R.id.readerViewPager);
        viewPager.setAdapter(new TestReadPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the shadow with the drag: in a 1080 px pager half-way through a swipe (540
                // px offset), it sits at x = 540, and at offset 0 it is back at the right edge.
                shadowView.setTranslationX(viewPager.getWidth() - positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Hands the new page and the old page to the grid adapter so both cells redraw,
                // then stores the new page as the next "previous".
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
     * 初试化题号列表项
     */
    private void initTopicList() {
        topicList = (RecyclerView) findViewById(R.id.list);
        // Six cells per row, so 100 questions fill 17 rows.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
        topicAdapter = new TestTopicAdapter(this);
        topicList.setLayoutManager(layoutManager);
        topicList.setAdapter(topicAdapter);
        topicAdapter.setOnTopicClickListener(new TestTopicAdapter.TopicClickListener() {
            @Override
            public void onTopicClick(TestTopicAdapter.TopicViewHolder holder, int position) {
                currentTopic=position;
                Log.i("点击了==>", "" + position);
                // Collapses an open answer card and shows the tools bar again before moving the
                // pager; when the page changes, setCurrentItem also fires onPageSelected, which
                // updates the grid with the page pair.
                if (slidingPanel != null && (slidingPanel.getPanelState() == PanelState.EXPANDED || slidingPanel.getPanelState() == PanelState.ANCHORED)) {
                    slidingPanel.setPanelState(PanelState.COLLAPSED);
                    ((LinearLayout) findViewById(R.id.tools)).setVisibility(View.VISIBLE);
                }
                viewPager.setCurrentItem(position);
                topicAdapter.setCurrentPosition(currentTopic);
                topicAdapter.setPreviousPosition(previousTopic);
                previousTopic = currentTopic;

            }
        });
    }

    /**
     * 初始化答题卡
     */
    private void initSlidingPanel() {

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Makes the answer-card panel 80% of the display height, e.g. 1536 px on a 1920 px
        // display.
        int sh = getWindowManager().getDefaultDisplay().getHeight();
        LinearLayout dragView = (LinearLayout) findViewById(R.id.dragView);
        SlidingUpPanelLayout.LayoutParams layoutParams = new SlidingUpPanelLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (sh * 0.8f));
        dragView.setLayoutParams(layoutParams);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                Log.i("", "onPanelStateChanged " + newState);
            }
        });
        // A tap on the dimmed area collapses the panel; the tools bar is hidden while the card is
        // open, so it is shown again here.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(PanelState.COLLAPSED);
                ((LinearLayout) findViewById(R.id.tools)).setVisibility(View.VISIBLE);
            }
        });

        final ImageView setupImage = (ImageView) findViewById(R.id.tools_setup_image);
        setupImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A new popup is inflated on every tap; its width is widened to MATCH_PARENT, and
                // being focusable and outside-touchable with a background drawable set, an outside
                // tap can close it. It is shown 16 px up from below the setup icon.
                View toolsView = getLayoutInflater().inflate(R.layout.activity_read_setup_tools, null);
                final PopupWindow toolsWindow = new PopupWindow(toolsView, 400, 128);
                toolsWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                ColorDrawable dw = new ColorDrawable(Color.parseColor("#FFFFFF"));
                toolsWindow.setBackgroundDrawable(dw);
                toolsWindow.setFocusable(true);
                toolsWindow.setOutsideTouchable(true);
                toolsWindow.update();
                toolsWindow.showAsDropDown(setupImage, 0, -16);
                ImageView dayModeImage = (ImageView)toolsView.findViewById(R.id.rjms_image);
                // Day and night buttons recolour the title bar and the panel but tell only the
                // page on screen to switch; setPrimaryItem recolours each newly shown page from
                // the stored preference.
                dayModeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
                        titleLayout.setBackgroundColor(Color.parseColor("#13b167"));
                        ((LinearLayout)findViewById(R.id.dragView)).setBackgroundColor(Color.parseColor("#FFFFFF"));
                        TestReadPagerAdapter adapter = (TestReadPagerAdapter) viewPager.getAdapter();
                        adapter.currentFragment.applyDayMode();
                    }
                });
                ImageView fontIncreaseImage = (ImageView)toolsView.findViewById(R.id.ztzd_image);
                // Font size buttons act only on the current page; setPrimaryItem calls
                // restoreFontSize on each page it shows.
                fontIncreaseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TestReadPagerAdapter adapter = (TestReadPagerAdapter) viewPager.getAdapter();
                        adapter.currentFragment.increaseFontSize();
                    }
                });
                ImageView fontDecreaseImage = (ImageView)toolsView.findViewById(R.id.ztjx_image);
                fontDecreaseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TestReadPagerAdapter adapter = (TestReadPagerAdapter) viewPager.getAdapter();
                        adapter.currentFragment.decreaseFontSize();
                    }
                });
                ImageView nightModeImage = (ImageView)toolsView.findViewById(R.id.yjms_image);
                nightModeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
                        titleLayout.setBackgroundColor(Color.parseColor("#1d232f"));
                        ((LinearLayout)findViewById(R.id.dragView)).setBackgroundColor(Color.parseColor("#1d232f"));
                        TestReadPagerAdapter adapter = (TestReadPagerAdapter) viewPager.getAdapter();
                        adapter.currentFragment.applyNightMode();
                    }
                });
            }
        });
        LinearLayout dragPanel = (LinearLayout)findViewById(R.id.dragView);
        // 拦截点击，避免穿透到下层
        dragPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            }
        });
        ImageView tools_card_image = (ImageView) findViewById(R.id.tools_card_image);
        // Both the card icon and the "n/total" counter open the answer card fully and hide the
        // tools bar.
        tools_card_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(PanelState.EXPANDED);
                ((LinearLayout) findViewById(R.id.tools)).setVisibility(View.GONE);
            }
        });
        TextView tools_card_TextView = (TextView) findViewById(R.id.tools_card_TextView);
        tools_card_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(PanelState.EXPANDED);
                ((LinearLayout) findViewById(R.id.tools)).setVisibility(View.GONE);
            }
        });
        ImageView submit_image = (ImageView) findViewById(R.id.submit_image);
        submit_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswers();
            }
        });
    }

    /**
     * 提交答案
     */
    private void submitAnswers() {
        // Once results are shown, a second submit does nothing.
        if ("1".equals((String)settings.get("isShowResult"))) {
            return;
        }
        // A question counts as answered when myIsRight holds any value: with 100 questions and 97
        // answered, the user is asked to confirm with 3 left, and with all 100 answered the test
        // is submitted at once.
        int answeredCount = 0;
        for (int i = 0; i < questionList.size(); i++) {
            Map map = questionList.get(i);
            if (map.get("myIsRight") != null) {
                answeredCount++;
            }
        }
        if (questionList.size() == answeredCount) {
            finishTest();
        } else {
            String str = "您还有" + (questionList.size() - answeredCount) + "题未完成，确定要交卷吗？";
            DialogUtil.showConfirmDialog(this.context, "提示信息", str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishTest();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }


    private void finishTest() {
        // Records are written through whichever page fragment is current, so the pager must have
        // shown a page before this runs.
        TestReadFragment fragment = ((TestReadPagerAdapter) viewPager.getAdapter()).currentFragment;
        int rightCount = 0;
        // Right answers ("1") are recorded as right; wrong ones ("0") are recorded and also added
        // with category "2"; unanswered questions leave no record.
        for (int i = 0; i < questionList.size(); i++) {
            Map map = questionList.get(i);
            if ("1".equals((String) map.get("myIsRight"))) {
                rightCount++;
                fragment.recordAnswer(map, "1");//添加做题记录
            }else if ("0".equals((String) map.get("myIsRight"))) {
                fragment.addFavorite(map,"2");
                fragment.recordAnswer(map, "0");
            }
        }
        // The pass mark is 60%: 60 of 100 gives 0.6 and passes, and 59 of 100 does not; the float
        // cast keeps the division from truncating to 0.
        if(((float)rightCount/questionList.size())>=0.6){
            DialogUtil.showDialog(TestReadActivity.this, "恭喜您通过考试！", "共" + questionList.size() + "题，做对" + rightCount + "道，错题已经收入错题库。");
        }else{
            DialogUtil.showDialog(TestReadActivity.this, "一定要多做题，早点通过考试！", "共" + questionList.size() + "题，做对" + rightCount + "道，错题已经收入错题库。");
        }
        // The shared settings switch to result mode before the refresh, so the current page and
        // the grid (through notifyDataSetChanged) redraw with right and wrong marks; the submit
        // icon is greyed by setting saturation to zero.
        settings.put("isShowResult", "1");
        fragment.refreshOptions();

        ImageView submitImage = (ImageView)findViewById(R.id.submit_image);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        submitImage.setColorFilter(new ColorMatrixColorFilter(cm));
        topicAdapter.notifyDataSetChanged();
        // Stops the countdown, so a manual submit is not followed by a second finishTest when the
        // time runs out.
        countDownTimer.cancel();
    }

    // 退出后不再计时，时间到也不再交卷
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open answer card; only with the card collapsed does it ask whether
        // to leave.
        if (slidingPanel != null && (slidingPanel.getPanelState() == PanelState.EXPANDED || slidingPanel.getPanelState() == PanelState.ANCHORED)) {
            slidingPanel.setPanelState(PanelState.COLLAPSED);
            ((LinearLayout) findViewById(R.id.tools)).setVisibility(View.VISIBLE);
        } else {
            DialogUtil.showConfirmDialog(context, "提示信息", "您确定要退出？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TestReadActivity.this.finish();
                            overridePendingTransition(R.anim.right_in, R.anim.right_out);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * 跳转到下一页
     */
    public void goToNextPage() {
        // ViewPager keeps the index within its page count, so on the last page this stays on the
        // same page.
        int itemIndex = viewPager.getCurrentItem() + 1;
        if (itemIndex < 0) {
            itemIndex = 0;
        }
        viewPager.setCurrentItem(itemIndex, true);
    }

    /**
     * ViewPager适配器
     */
    class TestReadPagerAdapter extends FragmentPagerAdapter {
        public TestReadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The fragment last passed to setPrimaryItem, that is, the page on screen; every tool
         * button and finishTest act on it, and it is null until the first call.
         */
        TestReadFragment currentFragment;

        @Override
        public Fragment getItem(int position) {
            // Stamps the 1-based number into the shared question map, so position 0 becomes "1";
            // setPrimaryItem reads it back for the counter.
            Map data = questionList.get(position);
            data.put("sequence_number",""+(position + 1));
            return TestReadFragment.newInstance(data, settings);
        }

        @Override
        public int getCount() {
            return questionList.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Refreshes the per-page UI for the page the pager has settled on; everything under
            // the rootView check runs only once the fragment has a view.
            currentFragment = (TestReadFragment) object;
            super.setPrimaryItem(container, position, object);
            TestReadPagerAdapter adapter = (TestReadPagerAdapter) viewPager.getAdapter();
            TestReadFragment fragment =  adapter.currentFragment;
            if(fragment.rootView!=null){
                // During the test this restores the question's answer state; after finishTest it
                // shows the marked options.
                if("0".equals((String)settings.get("isShowResult"))) {
                    fragment.refreshAnswerState();
                }else{
                    fragment.refreshOptions();
                }
                TextView tools_card_TextView = (TextView)findViewById(R.id.tools_card_TextView) ;
                final Map question = fragment.questionData;
                String str = String.valueOf(question.get("sequence_number"));
                tools_card_TextView.setText(str + "/" + questionList.size());
                // 收藏夹
                DaoResult dao = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + 1);

                // An empty lookup with b=1 means the question is not a favourite in category "1";
                // the listener is replaced on every call and captures this page's question map.
                if (dao.getItems().size() == 0) {
                    favoriteState = 1;
                    favoriteButton.setImageResource(R.drawable.favorites_add);
                } else {
                    favoriteState = 0;
                    favoriteButton.setImageResource(R.drawable.favorites_remove);
                }
                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TestReadPagerAdapter pagerAdapter = (TestReadPagerAdapter) viewPager.getAdapter();
                        TestReadFragment selectedFragment =  pagerAdapter.currentFragment;
                        if (favoriteState == 1) {
                            selectedFragment.addFavorite(question,"1");
                            DialogUtil.showToast(TestReadActivity.this.context, "收藏成功!");
                            favoriteState = 0;
                            favoriteButton.setImageResource(R.drawable.favorites_remove);
                        } else if (favoriteState == 0) {
                            selectedFragment.removeFavorite(question,"1");
                            favoriteState = 1;
                            favoriteButton.setImageResource(R.drawable.favorites_add);
                        }
                    }
                });

                // Restores the stored font size and colour mode on each page as it comes into
                // view, since the tool buttons change only the page on screen.
                fragment.restoreFontSize();
                RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
                SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                int nightMode = preferences.getInt("com.beltetix.app.exercise.fragment.nightMode",0);
                if(nightMode==1){
                    titleLayout.setBackgroundColor(Color.parseColor("#1d232f"));
                    ((LinearLayout)findViewById(R.id.dragView)).setBackgroundColor(Color.parseColor("#1d232f"));
                    fragment.applyNightMode();
                }else{
                    titleLayout.setBackgroundColor(Color.parseColor("#13b167"));
                    ((LinearLayout)findViewById(R.id.dragView)).setBackgroundColor(Color.parseColor("#FFFFFF"));
                    fragment.applyDayMode();
                }

                // test_type must be a numeric string or parseInt throws; types 1, 2 and 3 set the
                // title, and any other value leaves the previous title.
                int testType =  Integer.parseInt((String)fragment.questionData.get("test_type"));
                if(testType==1){
                    titleText.setText("单选题");
                }else if(testType==2){
                    titleText.setText("多选题");
                }else if(testType==3){
                    titleText.setText("判断题");
                }
                fragment.showStatistics();
            }
            // Saves the last viewed position under a key built from the set id and test_type;
            // position 0 is never written, so a saved later position survives a return to the
            // first page.
            if (position > 0) {
                String key = "com.beltetix.app.exercise.activity.history_" + paramMap.get("id") + "_" + paramMap.get("test_type");
                SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(key, position);// 存的是position
                editor.commit();
            }
        }
    }
}
