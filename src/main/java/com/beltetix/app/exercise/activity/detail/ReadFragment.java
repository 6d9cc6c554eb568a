/*
 * Shows one exercise question from a Map passed in as arguments: its text, pictures, answer
 * options and reference answer, and lets the user answer it. Options of types 1, 3 and 101 are
 * graded on a single tap. Options of types 2 and 10 are toggled into a selection and graded by a
 * button. Grading writes to the question map itself ("mydata" and "myIsRight"), records the result
 * through DataContext, may add a favorite row, and reveals the answer panel. TopicAdapter redraws
 * the option icons from that same map, and font size and night mode live in the "user"
 * SharedPreferences. onCreate must read the arguments before onCreateView calls bindViews, and the
 * public refresh and styling methods need those views to be bound first.
 */
package com.beltetix.app.exercise.activity.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beltetix.app.exercise.activity.MyListView;
import com.beltetix.app.exercise.activity.SubmitErrorActivity;
import com.beltetix.app.exercise.cache.BitmapCache;
import com.beltetix.app.exercise.cache.BitmapFetcher;
import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.core.util.DateUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The question row being shown. Listeners add "mydata" (a Map from option position as a
     * string, such as "2", to "1") and "myIsRight" ("1" or "0") to it, and TopicAdapter and
     * checkShowResult read those keys back.
     */
    public Map question;

    /**
     * Option rows from the "test_ans_list" query, each holding an "ans" text and an int
     * "is_right". A row's list position is also its key in "mydata" and its letter in optionLabel
     * (0 is A). Stays null for question types that have no options.
     */
    private List<Map> answerItems;
    /**
     * The second argument map. The only key read is "isShowResult": "1" reveals the answers up
     * front and blocks grading.
     */
    private Map settings;

    public View rootView;
    MyListView optionListView;
    TextView questionView;
    TextView referenceView;
    View answerView;
    View rightLayout;
    View errorLayout;

    public ReadFragment() {
        // Required empty public constructor
    }

    /**
     * Both maps are cast to Serializable so they can go into the Bundle, so a Map implementation
     * that is not Serializable fails with ClassCastException here.
     */
    public static ReadFragment newInstance(Map param1, Map param2) {
        ReadFragment fragment = new ReadFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, (Serializable) param1);
        args.putSerializable(ARG_PARAM2, (Serializable) param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, question and settings stay null, and bindViews reads question
        // unconditionally, so instances must come from newInstance.
        if (getArguments() != null) {
            question = (Map) getArguments().getSerializable(ARG_PARAM1);
            settings = (Map) getArguments().getSerializable(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_read, container, false);

        // Lifts all thread-policy checks on the calling thread, because bindViews runs DataContext
        // queries and asset decoding synchronously on it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Must follow the inflate, since every lookup in bindViews goes through rootView.
        bindViews();

        return rootView;
    }

    private void bindViews() {
        TextView tvHtmlView = (TextView) rootView.findViewById(R.id.tv_html_qus);
        String strHtml = (String) question.get("html_qus");
        // The optional HTML header is hidden when it is null or empty.
        if ("".equals(strHtml) || strHtml == null)
            tvHtmlView.setVisibility(View.GONE);
        else {
            String strLine = "" + strHtml;
            // Stored text holds two-character "\n" escapes. These become real newlines and tabs
            // become spaces before HTML conversion.
            CharSequence spanned = AppUtils.convertHtmlToText(strLine.replace("\\n", "\n").replace("\t", " "));
            tvHtmlView.setText(spanned);
        }

        questionView = (TextView) rootView.findViewById(R.id.tv_question);
        // The heading is the sequence number, a dot, then the question, so "12" and "Text" give
        // "12.Text".
        String strLine = (String) question.get("sequence_number") + "." + (String) question.get("qus") ;
        CharSequence spanned = AppUtils.convertHtmlToText(strLine.replace("\\n", "\n").replace("\t", " "));
        questionView.setText(spanned);

        ImageView imgView = (ImageView) rootView.findViewById(R.id.question_pic);
        String strPic = (String) question.get("pic_qus");
        // The bundled asset "images/<name>.jpg" is tried first. loadAssetBitmap returns null when
        // it is missing, and only then is the same file name fetched from the base URL in the
        // background.
        if (!"".equals(strPic) && strPic != null) {
            Bitmap pic1 = loadAssetBitmap("images/" + strPic + ".jpg");
            if (pic1 != null)
                imgView.setImageBitmap(pic1);
            else {
                String imgUrl = AppUtils.getImageBaseUrl() + strPic + ".jpg";
                loadImage(imgUrl, imgView);
            }
        }

        // Types 1, 2, 3, 10 and 101 show an option list, and any other type gets none. A
        // non-numeric "test_type" throws NumberFormatException.
        int intTestType = Integer.parseInt((String) question.get("test_type"));
        optionListView = (MyListView) rootView.findViewById(R.id.list_view);
        if (intTestType == 1 || intTestType == 2 || intTestType == 10 || intTestType == 3 || intTestType == 101) {
            // The question id is passed as parameter "a". A failed query only raises a dialog, and
            // the items of the result are still used afterwards.
            DaoResult result = DataContext.getContext().doBexById("test_ans_list", "a=" + question.get("id"));
            if (result.getFlag() < 1) {
                DialogUtil.showDialog(getActivity(),  "", "");
            }
            answerItems = result.getItems();
            optionListView.setAdapter(new TopicAdapter(getActivity(), answerItems));

            optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Question numbers above AppUtils.getDefaultCount() need VIP access. Otherwise
                // only the upgrade dialog is shown and nothing is recorded or marked.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //非会员超出免费题数时提示升级
                    if(Integer.parseInt((String) question.get("sequence_number")) > AppUtils.getDefaultCount() && ! AppUtils.hasVipAccess(getActivity())){
                        AppUtils.showUpgradeDialog(getActivity());
                        return;
                    }

                    int intType = Integer.parseInt((String) question.get("test_type"));
                    if (intType == 1 || intType == 3 || intType == 101) {//单选题, 判断
                        // Single-tap types: the tapped row shows the right or wrong icon at once,
                        // and a wrong pick also adds a favorite of type "2".
                        Map curItem = answerItems.get(position);
                        ImageView imgIcon = (ImageView) view.findViewById(R.id.image_icon);
                        //如果CHOICE选中
                        boolean isRight = false;
                        if (1 == (int) curItem.get("is_right")) {
                            imgIcon.setImageResource(R.drawable.exercise_option_t);
                            isRight = true;
                        }
                        else {
                            imgIcon.setImageResource(R.drawable.exercise_option_f);
                            addFavorite(question, "2");
                        }

                        // Disabling the list allows only one graded tap per question. refreshList
                        // re-enables it only while "myIsRight" is still absent.
                        optionListView.setEnabled(false);
                        // 保存我的每一个数据项
                        if (question.get("mydata") == null) {
                            Map mydata = new HashMap();
                            question.put("mydata", mydata);
                            mydata.put("" + position, "1");
                        } else {
                            ((Map) question.get("mydata")).put("" + position, "1");
                        }

                        // The result is recorded before showNextPage. There is no return after it,
                        // so the correct options and the answer panel below are still revealed on
                        // this page.
                        if (isRight) {
                            recordAnswer(question, "1");
                            question.put("myIsRight", "1");
                            //作对了自动跳转到下一题
                            ((ReadActivity) getActivity()).showNextPage();
                        } else {
                            recordAnswer(question, "0");
                            question.put("myIsRight", "0");
                        }

                        // 显示所有的正确答案
                        for (int i = 0; i < answerItems.size(); i++) {
                            Map item = answerItems.get(i);
                            LinearLayout linearLayout = (LinearLayout) optionListView.getChildAt(i);
                            ImageView iconView = (ImageView) linearLayout.findViewById(R.id.image_icon);
                            int intVal = (int) item.get("is_right");
                            if (1 == intVal)
                                iconView.setImageResource(R.drawable.exercise_option_t);
                        }

                        showAnswer();
                    } else if (intType == 2 || intType == 10) {//多选题,多选判断
                        //判断是否已经有了点选的
                        if (question.get("mydata") == null) {
                            Map mydata = new HashMap();
                            question.put("mydata", mydata);
                        }
                        Map mydata = (Map) question.get("mydata");
                        ImageView imgIcon = (ImageView) view.findViewById(R.id.image_icon);
                        String myValue = (String) mydata.get("" + position);
                        if ("1".equals(myValue)) {
                            mydata.remove("" + position);
                            imgIcon.setImageResource(R.drawable.exercise_option_n);
                        } else {
                            mydata.put("" + position, "1");
                            imgIcon.setImageResource(R.drawable.exercise_option_s);
                        }
                    }
                }
            });
            // setListViewHeight measures views from the adapter, so it must run after setAdapter.
            optionListView.setFocusable(false);
            setListViewHeight(optionListView);

            //多选答案
            Button multiButton = (Button) rootView.findViewById(R.id.multi_button);
            multiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 有结果的 不做处理
                    if (question.get("myIsRight") != null ||
                            "1".equals(settings.get("isShowResult"))) //本次学习显示答案
                        return;
                    Map mydata = (Map) question.get("mydata");
                    if (mydata == null) {
                        mydata = new HashMap();
                        question.put("mydata", mydata);
                    }

                    // An empty selection shows a dialog and nothing is graded.
                    if (mydata.size() == 0) {
                        DialogUtil.showDialog(getActivity(),  "", "这是多选题，至少选择一个答案！");
                        return;
                    }

                    // Right only if every correct option is selected and no extra one is. For
                    // example, with correct options 0 and 2, the selection {0,2} is right, {0}
                    // misses key "2", and {0,1,2} has size 3 against rightCount 2.
                    int rightCount = 0;
                    boolean isRight = true;//初始化为对

                    for (int i = 0; i < answerItems.size(); i++) {
                        if (1 == (int) answerItems.get(i).get("is_right")) {
                            rightCount++;
                            if (mydata.get("" + i) == null)
                                isRight = false;
                        }
                    }
                    if (mydata.size() != rightCount)
                        isRight = false;

                    // A wrong answer adds a favorite of type "2", the same as a wrong single tap.
                    if (!isRight) {
                        addFavorite(question, "2");
                        question.put("myIsRight", "0");
                        recordAnswer(question, "0");
                    }
                    if (isRight) {
                        question.put("myIsRight", "1");
                        recordAnswer(question, "1");
                        //作对了自动跳转到下一题
                        ((ReadActivity) getActivity()).showNextPage();
                    }

                    // 显示所有的正确答案
                    for (int i = 0; i < answerItems.size(); i++) {
                        Map item = answerItems.get(i);
                        LinearLayout linearLayout = (LinearLayout) optionListView.getChildAt(i);
                        ImageView iconView = (ImageView) linearLayout.findViewById(R.id.image_icon);
                        int intVal = (int) item.get("is_right");
                        if (1 == intVal)
                            iconView.setImageResource(R.drawable.exercise_option_t);
                    }

                    optionListView.setEnabled(false);
                    showAnswer();
                }
            });

            //只有多选题显示多选答案按钮
            if (intTestType != 2 && intTestType != 10) {
                multiButton.setVisibility(View.GONE);
            }
        } else {//问答等题
            // Types without options hide both the list and the button. showAnswer shows neither
            // result layout for them.
            Button multiButton = (Button) rootView.findViewById(R.id.multi_button);
            optionListView.setVisibility(View.GONE);
            multiButton.setVisibility(View.GONE);
        }

        referenceView = (TextView) rootView.findViewById(R.id.tv_html_reference);
        // Unlike "html_qus", there is no empty check here, so "html_reference" must be non-null
        // for replace to run.
        strLine = (String) question.get("html_reference") ;
        spanned = AppUtils.convertHtmlToText(strLine.replace("\\n", "\n").replace("\t", " "));
        referenceView.setText(spanned);

        answerView = rootView.findViewById(R.id.answerLayout);
        // The answer panel stays hidden until showAnswer makes it visible.
        answerView.setVisibility(View.GONE);//默认隐藏
        rightLayout = rootView.findViewById(R.id.rightLinearLayout);
        errorLayout = rootView.findViewById(R.id.errorLinearLayout);

        // The reference picture uses the same asset-first, network-fallback lookup as the question
        // picture.
        imgView = (ImageView) rootView.findViewById(R.id.referece_pic);
        strPic = (String) question.get("pic_reference");
        if (!"".equals(strPic) && strPic != null) {
            Bitmap pic1 = loadAssetBitmap("images/" + strPic + ".jpg");
            if (pic1 != null)
                imgView.setImageBitmap(pic1);
            else {
                String imgUrl = AppUtils.getImageBaseUrl() + strPic + ".jpg";
                loadImage(imgUrl, imgView);
            }
        }
        //自动显示答案
        checkShowResult();

        //字体大小
        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        // Default size 18 sp. increaseFontSize and decreaseFontSize step it one at a time between
        // 14 and 30.
        int fontSize = userSettings.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        //夜间模式
        int nightMode = userSettings.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        // Only 1 selects the night colours, and every other value gives the day colours. These are
        // the same values setNightMode and setDayMode apply.
        if(nightMode == 1){
            ((FrameLayout)rootView.findViewById(R.id.read_FrameLayout)).setBackgroundColor(Color.parseColor("#1d232f"));
            questionView.setTextColor(Color.parseColor("#b3afaf"));
            referenceView.setTextColor(Color.parseColor("#b3afaf"));
        } else {
            ((FrameLayout)rootView.findViewById(R.id.read_FrameLayout)).setBackgroundColor(Color.parseColor("#ededed"));
            questionView.setTextColor(Color.parseColor("#1d232f"));
            referenceView.setTextColor(Color.parseColor("#1d232f"));
        }

        ((TextView)rootView.findViewById(R.id.error_correct_textView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both error-correction views lead to openSubmitError.
                openSubmitError();
            }
        });

        ((ImageView)rootView.findViewById(R.id.error_correct_pic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubmitError();
            }
        });

    }

    /**
     * Needs VIP access, then passes the whole question map, including any "mydata" and
     * "myIsRight", as the "param" extra.
     */
    private void openSubmitError() {
        if(! AppUtils.hasVipAccess(getActivity())){
            AppUtils.showUpgradeDialog(getActivity());
            return;
        }
        Intent intent = new Intent(getContext(), SubmitErrorActivity.class);
        intent.putExtra("param", (Serializable)question);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
    }

    /**
     * Sums each row's measured height plus a fixed 50, then adds dividers between rows and the
     * vertical padding. For example, 4 rows of 60 px with a 2 px divider and no padding give 4×110
     * + 2×3 = 446 px. measure(0,0) measures with unspecified constraints.
     */
    public void setListViewHeight(MyListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for(int i=0; i< listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight()+50;
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /**
     * Returns null when the asset cannot be opened (the IOException is printed) or cannot be
     * decoded. Callers take null as the signal to fetch from the network.
     */
    private Bitmap loadAssetBitmap(String strFile) {
        AssetManager am = this.getResources().getAssets();
        Bitmap pic = null;
        try {
            InputStream is = am.open(strFile);
            pic = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return pic;
    }

    /**
     * A missing "myIsRight" counts as wrong. So show-result mode before any answer shows the error
     * layout with the correct letters and an empty selection.
     */
    private void showAnswer() {
        int intType = Integer.parseInt((String) question.get("test_type"));
        if (intType == 1 || intType == 2 || intType == 10 || intType == 3 || intType == 101) {
            boolean isRight = "1".equals((String) question.get("myIsRight"));
            if (isRight) {
                errorLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
            } else {
                rightLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            //绑定值
            if (!isRight) {
                TextView rightTextView = (TextView) errorLayout.findViewById(R.id.rightTextView);
                String strRightValue = "";
                // optionLabel returns a single letter, so += builds the string, for example
                // correct rows 0 and 2 give "AC".
                for (int i = 0; i < answerItems.size(); i++) {
                    if (1 == (int) answerItems.get(i).get("is_right")) {
                        strRightValue += optionLabel("" + i, strRightValue);
                    }
                }
                rightTextView.setText(strRightValue);

                TextView errorTextView = (TextView) errorLayout.findViewById(R.id.errorTextView);
                Map mydata = (Map) question.get("mydata");
                if (mydata != null) {
                    String strVal = "";
                    // "mydata" is a HashMap, so the chosen letters appear in iteration order, not
                    // sorted order, for example "CA" is possible.
                    for (Map.Entry entry : (Set<Map.Entry>) mydata.entrySet()) {
                        String key = (String) entry.getKey();
                        strVal += optionLabel(key, strVal);
                    }
                    errorTextView.setText(strVal);
                } else {
                    errorTextView.setText("");
                }
            }
        } else {
            rightLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }

        answerView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps keys "0" to "6" to letters A to G, and assigning to curVal only affects the return
     * value. For any other key it returns curVal, so with curVal "AB" and key "7" the caller's +=
     * gives "ABAB".
     */
    private String optionLabel(String strVal, String curVal) {
        if ("0".equals(strVal))
            return curVal = "A";
        else if ("1".equals(strVal))
            return curVal = "B";
        else if ("2".equals(strVal))
            return curVal = "C";
        else if ("3".equals(strVal))
            return curVal = "D";
        else if ("4".equals(strVal))
            return curVal = "E";
        else if ("5".equals(strVal))
            return curVal = "F";
        else if ("6".equals(strVal))
            return curVal = "G";

        return curVal;
    }

    private void checkShowResult() {
        // A question counts as answered only when both keys are present. A multi-select question
        // with selections but no grade has "mydata" but no "myIsRight", so it stays open.
        if ((question.get("mydata") != null && question.get("myIsRight") != null) ||
                "1".equals(settings.get("isShowResult"))) { //本次学习显示答案
            showAnswer();
            optionListView.setEnabled(false);
        }
    }

    /**
     * The type check skips the adapter cast for types that have no option list. checkShowResult
     * then re-applies the answered or show-result state.
     */
    public void refreshAfterAnswer() {
        int intType = Integer.parseInt((String) question.get("test_type"));
        if(intType == 1 || intType == 2 || intType == 10 || intType == 3 || intType == 101)
            ((TopicAdapter)optionListView.getAdapter()).notifyDataSetChanged();

        checkShowResult();
    }

    /**
     * Redraws the icons and unlocks the question only if it is still ungraded. An answered
     * question keeps its panel and stays locked.
     */
    public void refreshList() {
        int intType = Integer.parseInt((String) question.get("test_type"));
        if (intType == 1 || intType == 2 || intType == 10 || intType == 3 || intType == 101)
            ((TopicAdapter)optionListView.getAdapter()).notifyDataSetChanged();

        if (question.get("myIsRight") == null) {
            answerView.setVisibility(View.GONE);
            optionListView.setEnabled(true);
        }
    }

    /**
     * The local favorite is inserted only when "favorite_list_byID" finds no row for this id and
     * type, so repeated wrong answers add it once. When "User_type" is "2", a copy carrying the
     * stored mobile number is also sent through "user_favorite_add" on every call.
     */
    public void addFavorite(Map question, String type){
        Map<String, String> favorite = new HashMap<String, String>();
        favorite.put("test_id", "" + question.get("id"));
        favorite.put("type", type);
        favorite.put("book_id", "" + question.get("book_id"));
        favorite.put("test_type", "" + question.get("test_type"));
        favorite.put("chapter_id", "" + question.get("chapter_id"));
        favorite.put("time", DateUtil.getNow());
        favorite.put("dataBaseName", "userdb");
        DaoResult result = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + type);
        if(result.getItems().size() == 0){
            DataContext.getContext().doBexById("favorite_add", favorite);
        }

        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = userSettings.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String userType = userSettings.getString("com.beltetix.app.exercise.activity.User_type", "");
        if(! "2".equals(userType)){
            return;
        }
        favorite.put("mobile", mobile);
        DataContext.getContext().doBexById("user_favorite_add", favorite);
    }

    public void removeFavorite(Map question, String type){
        // Mirrors addFavorite: it deletes the local row only if the lookup finds one, and for
        // "User_type" "2" it also sends "user_favorite_del" with the id, type and mobile number.
        DaoResult result = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + type);
        if(result.getItems().size() > 0)
            DataContext.getContext().doBexById("favorite_remove", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + type);

        Map<String, String> favorite = new HashMap<String, String>();
        favorite.put("test_id", "" + question.get("id"));
        favorite.put("type", type);

        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = userSettings.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String userType = userSettings.getString("com.beltetix.app.exercise.activity.User_type", "");
        if(! "2".equals(userType)){
            return;
        }
        favorite.put("mobile", mobile);
        DataContext.getContext().doBexById("user_favorite_del", favorite);
    }

    /**
     * 获取本章收藏、错题数量
     * @return 大小为2的数组。 0 收藏数量，1 错题数量
     */
    public int[] getChapterCounts(Map question){
        // Both counts stay 0 unless the query returns exactly one row.
        DaoResult result = DataContext.getContext().doBexById("my_chaptertypecount_list", "dataBaseName=userdb&a=" + question.get("chapter_id") + "&b=" + question.get("test_type"));
        int counts[] = new int[2];
        if(result.getItems().size() == 1){
            Map map = result.getItems().get(0);
            counts[0] = (int) map.get("favorite_count");
            counts[1] = (int) map.get("error_count");
        }
        return counts;
    }

    /**
     * Row adapter over answerItems. It draws each option's text and icon from the current state of
     * question and settings, so notifyDataSetChanged is enough to reflect answers, font size or
     * night mode.
     */
    private class TopicAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Map> items;

        public TopicAdapter(Context context, List<Map> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // starts from the layout's defaults before the icon rules below.
            convertView = inflater.inflate(R.layout.topic_list_item, null);
            final Map item = items.get(position);

            //显示名称
            TextView textView = (TextView) convertView.findViewById(R.id.item_name);
            CharSequence spanned = AppUtils.convertHtmlToText(((String)item.get("ans")).replace("\\n","\n").replace("\t"," "));
            textView.setText(spanned);

            //字体大小
            SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
            // The size and mode are re-read from preferences for each row, so rows pick up changes
            // saved by the font and mode methods when they are redrawn.
            int fontSize = userSettings.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            //夜间模式
            int nightMode = userSettings.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
            //如果是夜间模式
            if(nightMode == 1){
                //文字颜色
                textView.setTextColor(Color.parseColor("#b3afaf"));
            }
            else{
                //文字颜色
                textView.setTextColor(Color.parseColor("#1d232f"));
            }

            //显示对错
            int intType = Integer.parseInt((String) question.get("test_type"));
            Map mydata = (Map) question.get("mydata");
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.image_icon);
            // Single-tap types, and multi-select types once graded. Correct rows show the selected
            // icon in show-result mode or once anything is picked, and picked rows then switch to
            // the right or wrong icon. For example, with correct row 1 and a tap on row 2, row 1
            // is selected, row 2 is wrong and the rest are unselected.
            if (intType == 1 || intType == 3 || intType == 101 || (intType == 2 && question.get("myIsRight") != null) || (intType == 10 && question.get("myIsRight") != null)) {
                //如果是单选题 或 判断题 或 已经多选题已经有了结果
                if (1 == (int) item.get("is_right")){ // CHOICE选中
                    if ("1".equals(settings.get("isShowResult"))) //本次学习显示答案
                        imgIcon.setImageResource(R.drawable.exercise_option_s);
                    else if (mydata != null)
                        imgIcon.setImageResource(R.drawable.exercise_option_s);
                    else
                        imgIcon.setImageResource(R.drawable.exercise_option_n);
                } else {
                    imgIcon.setImageResource(R.drawable.exercise_option_n);
                }

                if (mydata != null) {
                    boolean blnIsData = (mydata.get("" + position) != null
                            && "1".equals(mydata.get("" + position)));
                    if (blnIsData) {
                        if (1 == (int) item.get("is_right")) // CHOICE选中
                        {
                            imgIcon.setImageResource(R.drawable.exercise_option_t);
                        } else {
                            imgIcon.setImageResource(R.drawable.exercise_option_f);
                        }
                    }
                }
            } else {//多选 还没有结果
                //先显示图标
                if (mydata != null) {
                    boolean blnIsData = (mydata.get("" + position) != null
                            && "1".equals(mydata.get("" + position)));
                    if (blnIsData) {
                        imgIcon.setImageResource(R.drawable.exercise_option_s);
                    }
                    else{
                        imgIcon.setImageResource(R.drawable.exercise_option_n);
                    }
                }

                //显示本次学习答案
                if (1 == (int) item.get("is_right") && "1".equals(settings.get("isShowResult")))
                    imgIcon.setImageResource(R.drawable.exercise_option_s);
            }

            return convertView;
        }

    }

    /**
     * 记录做题的对错记录
     */
    private void recordAnswer(Map question, String is_right){
        // Adds one row per grading with no duplicate check. showStatistics counts these rows per
        // question.
        Map<String, String> record = new HashMap<String, String>();
        record.put("test_id", "" + question.get("id"));
        record.put("is_right", is_right);
        record.put("book_id", "" + question.get("book_id"));
        record.put("test_type", "" + question.get("test_type"));
        record.put("chapter_id", "" + question.get("chapter_id"));
        record.put("dataBaseName", "userdb");
        DataContext.getContext().doBexById("record_add", record);
    }

    /**
     * 统计每一道题的做题情况
     */
    public void showStatistics(){
        // Only the first returned row is used. If there is none, the statistics text is left
        // unchanged.
        DaoResult result = DataContext.getContext().doBexById("record_count_by_id", "dataBaseName=userdb&test_id=" + question.get("id"));
        if(result.getItems().size() > 0){
            Map item = result.getItems().get(0);
            String strLine = "做题数:" + (int)item.get("count") + "  做对数:" + (int)item.get("rightCount") + "  做错数:" + (int)item.get("errorCount") + "";
            ((TextView)rootView.findViewById(R.id.statistics_textView)).setText(strLine);
        }
    }

    /**
     * Stops only at exactly 30. Otherwise it adds one, restyles the two text views, redraws the
     * option rows and saves the new size.
     */
    public void increaseFontSize(){
        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        int fontSize = userSettings.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        if(fontSize == 30){
            DialogUtil.showDialog(getActivity(), "", "字体已经是最大了！");
            return;
        }

        fontSize ++;
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        TopicAdapter myAdapter = (TopicAdapter)optionListView.getAdapter();
        if(myAdapter != null){
            myAdapter.notifyDataSetChanged();
        }

        SharedPreferences.Editor editor = userSettings.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.fontSize", fontSize);
        editor.commit();
    }

    public void decreaseFontSize(){
        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        int fontSize = userSettings.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        // Stops only at exactly 14, the lower end of the 14 to 30 range used by increaseFontSize.
        if(fontSize == 14){
            DialogUtil.showDialog(getActivity(), "", "字体已经是最小了！");
            return;
        }

        fontSize --;
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        TopicAdapter myAdapter = (TopicAdapter)optionListView.getAdapter();
        if(myAdapter != null){
            myAdapter.notifyDataSetChanged();
        }

        SharedPreferences.Editor editor = userSettings.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.fontSize", fontSize);
        editor.commit();
    }

    /**
     * Re-applies the saved size to the question and reference text only. The option rows keep
     * their size until they are redrawn.
     */
    public void applyFontSize(){
        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        int fontSize = userSettings.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * Applies the night colours to the page and text, redraws the options so they re-read the
     * mode, and saves mode 1.
     */
    public void setNightMode(){
        ((FrameLayout)rootView.findViewById(R.id.read_FrameLayout)).setBackgroundColor(Color.parseColor("#1d232f"));
        questionView.setTextColor(Color.parseColor("#b3afaf"));
        referenceView.setTextColor(Color.parseColor("#b3afaf"));

        TopicAdapter myAdapter = (TopicAdapter)optionListView.getAdapter();
        if(myAdapter != null){
            myAdapter.notifyDataSetChanged();
        }

        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.nightMode", 1);
        editor.commit();
    }

    /**
     * The day counterpart of setNightMode. It saves mode 0, which bindViews and TopicAdapter treat
     * as day.
     */
    public void setDayMode(){
        ((FrameLayout)rootView.findViewById(R.id.read_FrameLayout)).setBackgroundColor(Color.parseColor("#ededed"));
        questionView.setTextColor(Color.parseColor("#1d232f"));
        referenceView.setTextColor(Color.parseColor("#1d232f"));

        TopicAdapter myAdapter = (TopicAdapter)optionListView.getAdapter();
        if(myAdapter != null){
            myAdapter.notifyDataSetChanged();
        }

        SharedPreferences userSettings = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        editor.commit();
    }

    /**
     * 在后台线程里取图片（缓存，否则网络），取到后在界面线程显示到view上
     */
    public void loadImage(final String url, final ImageView view) {
        // The host must be a ReadActivity, and its caches are read on the calling thread. The
        // worker thread tries the memory cache, then the disk cache, then the network, and stores
        // a network result in both caches and a disk hit in memory. The result is always posted
        // back to the view, so a failed fetch sets a null bitmap.
        ReadActivity readActivity = (ReadActivity) getActivity();
        final BitmapCache bitmapCache = readActivity.bitmapCache;
        final DiskImageCache diskImageCache = readActivity.diskImageCache;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = bitmapCache.get(url);
                if (bitmap == null) {
                    bitmap = diskImageCache.load(url);
                    if (bitmap == null) {
                        bitmap = BitmapFetcher.fetch(url);
                        if (bitmap != null) {
                            diskImageCache.save(bitmap, url);
                            bitmapCache.put(url, bitmap);
                        }
                    } else {
                        bitmapCache.put(url, bitmap);
                    }
                }

                final Bitmap shown = bitmap;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(shown);
                    }
                });
            }
        }).start();
    }

}
