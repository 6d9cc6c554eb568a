/*
 * Shows one question from a question map as a read-and-answer page: the stem, optional pictures,
 * an option list, the explanation and a result panel that starts hidden. Answers are graded on the
 * device against each option's is_right flag. Types 1, 3 and 101 grade on the first tap. Types 2
 * and 10 toggle selections, and the multi button grades them. Both paths store choices in the
 * question map under "mydata" and "myIsRight", write an answer record, and add a favorite of type
 * "2" on a wrong answer; OptionAdapter and restoreAnswerState read those same keys to redraw an
 * earlier answer. Font size and night mode live in the "user" shared preferences, and public
 * methods change them at runtime.
 */
package com.beltetix.app.exercise.activity.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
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

import com.beltetix.app.exercise.cache.BitmapCache;
import com.beltetix.app.exercise.cache.BitmapFetcher;
import com.beltetix.app.exercise.cache.DiskImageCache;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.app.exercise.activity.MyListView;
import com.beltetix.app.exercise.activity.SubmitErrorActivity;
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

public class FavoriteReadFragment extends Fragment {

    /**
     * Question row as a map. As the user answers, the fragment adds "mydata" (each chosen position
     * as a string mapped to "1") and "myIsRight" ("1" or "0") to it, and every grading and drawing
     * step reads those keys.
     */
    public Map question;

    /**
     * Display options. Only the "isShowResult" key is read; the value "1" reveals correct options
     * and the result panel even before any answer.
     */
    private Map settings;
    /**
     * Option rows loaded for the question. The list index is the option position, which is also
     * the key used in mydata and the index formatIndex turns into a letter.
     */
    private List<Map> answerItems;
    public View rootView;//根视图
    TextView questionView, referenceView;
    MyListView optionList;
    View answerLayout, rightLayout, errorLayout;

    /**
     * Passes both maps through the argument bundle so that onCreate can read them back, including
     * after the system recreates the fragment. Both maps must be Serializable or the casts throw
     * ClassCastException.
     */
    public static FavoriteReadFragment newInstance(Map question, Map settings) {
        FavoriteReadFragment fragment = new FavoriteReadFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, (Serializable) question);
        args.putSerializable(ARG_PARAM2, (Serializable) settings);
        fragment.setArguments(args);
        return fragment;
    }

    public FavoriteReadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both maps stay null while setupViews reads question at once, so
        // instances are expected to come from newInstance.
        if (getArguments() != null) {
            question = (Map) getArguments().getSerializable(ARG_PARAM1);
            settings = (Map) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_read, container, false);
        // setupViews looks up every view through rootView, so rootView must be assigned first.
        setupViews();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    private void setupViews() {

        TextView html_qus = (TextView) rootView.findViewById(R.id.tv_html_qus);
        // The extra HTML block is shown only for a non-empty string; null or "" hides the view.
        String str_html_qus = (String) question.get("html_qus");
        if (!"".equals(str_html_qus) && str_html_qus != null) {
            str_html_qus = AppUtils.convertHtmlToText((str_html_qus).replace("\\n", "\n").replace("\t", " "));
            html_qus.setText(str_html_qus);
        } else {
            html_qus.setVisibility(View.GONE);
        }

        // 设置题干
        questionView = (TextView) rootView.findViewById(R.id.tv_question);
        // Stem text is the sequence number and the question joined by a dot, so "3" and "Foo" give
        // "3.Foo". Literal backslash-n sequences become real line breaks and tabs become spaces
        // before the HTML is turned into text.
        String questionStr = (String) question.get("sequence_number") + "." + (String) question.get("qus");
        questionStr = AppUtils.convertHtmlToText(questionStr.replace("\\n", "\n").replace("\t", " "));
        questionView.setText(questionStr);

        // 设置题干图片
        ImageView question_pic = (ImageView) rootView.findViewById(R.id.question_pic);
        String question_pic_url = (String) question.get("pic_qus");
        // A picture name first resolves to the bundled asset "images/<name>.jpg". Only when
        // loadAssetBitmap returns null is the same name fetched from the remote image base URL in
        // the background.
        if (!"".equals(question_pic_url) && question_pic_url != null) {
            question_pic_url = "images/" + question_pic_url + ".jpg";
            Bitmap bitmap = loadAssetBitmap(question_pic_url);
            if (bitmap != null) {
                question_pic.setImageBitmap(bitmap);
            } else {
                loadImage(AppUtils.getImageBaseUrl() + (String) question.get("pic_qus") + ".jpg", question_pic);
            }
        }

        // test_type must be a numeric string. It decides whether options are shown at all and
        // whether a tap grades at once or only toggles a selection.
        int test_type = Integer.parseInt((String) question.get("test_type"));

        // 设置答案列表
        optionList = (MyListView) rootView.findViewById(R.id.list_view);

        // Only these five types get an option list. For any other type the list and multi button
        // are hidden and answerItems stays null.
        if (test_type == 1 || test_type == 2 || test_type == 10 || test_type == 3 || test_type == 101) {
            // Options are queried by question id. A flag below 1 shows a dialog, but the returned
            // items are still handed to the adapter.
            DaoResult result = DataContext.getContext().doBexById("test_ans_list", "a=" + question.get("id"));
            if (result.getFlag() < 1) {
                DialogUtil.showDialog(getActivity(), "", "");
            }
            answerItems = result.getItems();
            optionList.setAdapter(new OptionAdapter(getActivity(), answerItems));

            optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    int test_type = Integer.parseInt((String) question.get("test_type"));

                    // Types 1, 3 and 101 grade on the first tap. The tapped icon gets the right or
                    // wrong mark, a wrong pick is added to favorites as type "2", and the list is
                    // disabled so later taps do not grade again.
                    if (test_type == 1 || test_type == 3 || test_type == 101) {
                        Map item = answerItems.get(position);
                        ImageView imageView = (ImageView) view.findViewById(R.id.image_icon);
                        boolean isRight = false;

                        // is_right must hold an Integer for this unboxing; 1 marks a correct
                        // option.
                        if (1 == (Integer) item.get("is_right")) {
                            imageView.setImageResource(R.drawable.exercise_option_t);
                            isRight = true;
                        } else {
                            imageView.setImageResource(R.drawable.exercise_option_f);
                            addFavorite(question, "2");
                        }

                        optionList.setEnabled(false);   //失能
                        // Stores the tapped position under its string key, creating mydata on
                        // first use; tapping the third row stores "2" -> "1".
                        if (question.get("mydata") == null) {
                            Map<String, String> m = new HashMap<String, String>();
                            question.put("mydata", m);
                            m.put("" + position, "1");
                        } else {
                            Map<String, String> m = (Map<String, String>) question.get("mydata");
                            m.put("" + position, "1");
                        }

                        // Writes one answer record and sets the myIsRight flag that showResult and
                        // the adapter read.
                        if (isRight) {
                            recordAnswer(question, "1");
                            question.put("myIsRight", "1");
                        } else {
                            recordAnswer(question, "0");
                            question.put("myIsRight", "0");
                        }

                        // Marks every correct option, taking child view i as option i, so the
                        // correct answer is shown beside a wrong pick.
                        for (int i = 0; i < answerItems.size(); i++) {
                            item = answerItems.get(i);
                            LinearLayout li = (LinearLayout) optionList.getChildAt(i);
                            imageView = (ImageView) li.findViewById(R.id.image_icon);
                            if (1 == (Integer) item.get("is_right")) {
                                imageView.setImageResource(R.drawable.exercise_option_t);
                            }

                        }
                        showResult();
                    } else if (test_type == 2 || test_type == 10) {
                        // 查看mydata是否存在
                        if (question.get("mydata") == null) {
                            Map<String, String> m = new HashMap<String, String>();
                            question.put("mydata", m);
                        }
                        // Types 2 and 10 only toggle. A row whose key holds "1" is removed and
                        // shown as unselected; otherwise it is added and shown as selected.
                        // Nothing is graded until the multi button is pressed.
                        Map<String, String> mydata = (Map<String, String>) question.get("mydata");

                        ImageView imageView = (ImageView) view.findViewById(R.id.image_icon);
                        if ("1".equals(mydata.get("" + position))) {
                            mydata.remove("" + position);
                            imageView.setImageResource(R.drawable.exercise_option_n);
                        } else {
                            mydata.put("" + position, "1");
                            imageView.setImageResource(R.drawable.exercise_option_s);
                        }
                    }
                }

            });

            // Gives the list a fixed height covering every row. The height is computed from the
            // adapter, so this has to run after setAdapter.
            setListViewHeight(optionList);
            optionList.setFocusable(false);

            // 设置多选按钮，并处理事件
            Button multi_button = (Button) rootView.findViewById(R.id.multi_button);
            multi_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Grades only once. It is skipped when myIsRight is already set or when
                    // settings force the results to show.
                    if (question.get("myIsRight") == null && !"1".equals(settings.get("isShowResult"))) {
                        Map<String, String> mydata = (Map<String, String>) question.get("mydata");
                        if (mydata == null) {
                            mydata = new HashMap<String, String>();
                            question.put("mydata", mydata);
                        }

                        // An empty selection shows a warning and returns without changing any
                        // state, so the user can keep choosing.
                        if (mydata.size() == 0) {
                            DialogUtil.showDialog(getActivity(), "", "这是多选题，至少选择一个答案！");
                            return;
                        }

                        // A set is all right only when every correct option is selected and
                        // nothing else is. With correct positions 0 and 2: {0, 2} passes; {0}
                        // fails because 2 is missing; {0, 2, 3} fails because 3 selections differ
                        // from rightCount 2.
                        int rightCount = 0;
                        boolean isAllRight = true;
                        for (int i = 0; i < answerItems.size(); i++) {
                            Map item = answerItems.get(i);
                            if (1 == (Integer) item.get("is_right")) {
                                rightCount++;
                                if (mydata.get("" + i) == null) {
                                    isAllRight = false;	// 要对所有选项都保持一致才是全对
                                }
                            }
                        }
                        if (mydata.size() != rightCount) {
                            isAllRight = false;
                        }

                        // Outcome handling matches the single-tap path: a wrong set is added to
                        // favorites as type "2", then myIsRight is stored and one record is
                        // written.
                        if (!isAllRight) {
                            addFavorite(question, "2");
                            question.put("myIsRight", "0");
                            recordAnswer(question, "0");
                        }
                        if (isAllRight) {
                            question.put("myIsRight", "1");
                            recordAnswer(question, "1");
                        }
                        // Reveals every correct option and locks the list before the result panel
                        // appears.
                        for (int i = 0; i < answerItems.size(); i++) {
                            Map item = answerItems.get(i);

                            LinearLayout li = (LinearLayout) optionList.getChildAt(i);
                            ImageView imageView = (ImageView) li.findViewById(R.id.image_icon);
                            if (1 == (Integer) item.get("is_right")) {
                                imageView.setImageResource(R.drawable.exercise_option_t);
                            }
                        }

                        optionList.setEnabled(false);   //失能

                        showResult();
                    }
                }

            });

            // 只有多选题，显示多选按钮
            if(test_type != 2 && test_type != 10) {
                // The multi button stays visible only for types 2 and 10, although its listener
                // was attached before this check.
                multi_button.setVisibility(View.GONE);
            }
        } else {
            // 非选择题，不显示多选按钮
            Button multi_button = (Button) rootView.findViewById(R.id.multi_button);
            // Types without options show only the stem, pictures and explanation.
            optionList.setVisibility(View.GONE);    // 不显示listView
            multi_button.setVisibility(View.GONE);
        }

        // 解析
        referenceView = (TextView) rootView.findViewById(R.id.tv_html_reference);
        // html_reference is processed without a null check, so every question map must carry it.
        String reference = (String) question.get("html_reference");
        reference = AppUtils.convertHtmlToText(reference.replace("\\n", "\n").replace("\t", " "));
        referenceView.setText(reference);

        answerLayout = rootView.findViewById(R.id.answerLayout);
        // The result panel starts hidden. showResult makes it visible, and resetAnswer hides it
        // again.
        answerLayout.setVisibility(View.GONE);
        rightLayout = rootView.findViewById(R.id.rightLinearLayout);
        errorLayout = rootView.findViewById(R.id.errorLinearLayout);

        // 设置解析图片
        ImageView referece_pic = (ImageView) rootView.findViewById(R.id.referece_pic);
        String referece_pic_url = (String) question.get("pic_reference");
        // The explanation picture uses the same asset-then-network lookup as the stem picture.
        if (!"".equals(referece_pic_url) && referece_pic_url != null) {
            referece_pic_url = "images/" + referece_pic_url + ".jpg";
            Bitmap bitmap = loadAssetBitmap(referece_pic_url);
            if (bitmap != null) {
                referece_pic.setImageBitmap(bitmap);
            } else {
                loadImage(AppUtils.getImageBaseUrl() + (String) question.get("pic_reference") + ".jpg", referece_pic);
            }
        }
        // Runs after the explanation view and the right and wrong layouts have been looked up,
        // because showResult writes into them.
        restoreAnswerState();

        // Set the related settings
        final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Font size defaults to 18 sp; the increase and decrease methods keep it between 14 and
        // 30.
        final int fontSize = prefs.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        int nightMode = prefs.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        // nightMode 1 picks the alternate background and text colors. Any other value, including
        // the default 0, picks the day colors. These are the same colors that setNightMode and
        // setDayMode apply.
        if (nightMode == 1) {
            // 改变背景色与文字色
            FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
            frameLayout.setBackgroundColor(Color.parseColor("#1d232f"));
            questionView.setTextColor(Color.parseColor("#b3afaf"));
            referenceView.setTextColor(Color.parseColor("#b3afaf"));
        } else {
            FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
            frameLayout.setBackgroundColor(Color.parseColor("#ededed"));
            questionView.setTextColor(Color.parseColor("#1d232f"));
            referenceView.setTextColor(Color.parseColor("#1d232f"));
        }

        // 纠错按钮及图片控件添加事件
        TextView error_correct_textView = (TextView) rootView.findViewById(R.id.error_correct_textView);
        // Both the text and the icon open the error report screen, with the whole question map as
        // the "param" extra.
        error_correct_textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(), SubmitErrorActivity.class);
                intent.putExtra("param", (Serializable) question);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });
        ImageView error_correct_pic = (ImageView) rootView.findViewById(R.id.error_correct_pic);
        error_correct_pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(), SubmitErrorActivity.class);
                intent.putExtra("param", (Serializable) question);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });
    }

    /**
     * 动态设置ListView的高度
     */
    public void setListViewHeight(MyListView listview) {
        // Inflates and measures each row unconstrained and adds 50 px per row, then adds the
        // dividers between rows and the vertical padding. Three 60 px rows with 2 px dividers and
        // 10 px padding on each side give 3*110 + 2*2 + 20 = 354. Returns without change when no
        // adapter is set.
        ListAdapter listAdapter = listview.getAdapter();
        if (listAdapter == null) return;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listview);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + 50;
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight
                + (listview.getDividerHeight() * (listAdapter.getCount() - 1))
                + listview.getPaddingTop() + listview.getPaddingBottom();
        listview.setLayoutParams(params);
    }

    /**
     * Returns null when the asset cannot be opened or decoded; callers take null as the signal to
     * fetch from the network.
     */
    private Bitmap loadAssetBitmap(String fileName) {
        AssetManager mngr = getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream in = mngr.open(fileName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 显示结果
     */
    private void showResult() {
        // For option types, shows either the right panel or the wrong panel depending on
        // myIsRight; for other types, neither. The answer layout with the explanation becomes
        // visible in every case.
        int test_type = Integer.parseInt((String) question.get("test_type"));

        if (test_type == 1 || test_type == 2 || test_type == 10 || test_type == 3 || test_type == 101) {
            boolean isRightAnswer = "1".equals((String) question.get("myIsRight"));
            if (isRightAnswer) {
                errorLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
            } else {
                rightLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            // The wrong panel lists the correct letters in position order, so correct rows 1 and 3
            // give "BD". The chosen letters follow the iteration order of the mydata map.
            if (!isRightAnswer) {
                // 设置所有的正确答案
                TextView rightTV = (TextView) errorLayout.findViewById(R.id.rightTextView);
                String rightAnswer = "";
                for (int i = 0; i < answerItems.size(); i++) {
                    Map item = answerItems.get(i);
                    if (1 == (Integer) item.get("is_right")) {
                        rightAnswer += formatIndex("" + i, rightAnswer);
                    }
                }

                rightTV.setText(rightAnswer);

                // 设置选择错的答案
                TextView errorTV = (TextView) errorLayout.findViewById(R.id.errorTextView);
                Map<String, String> mydata = (Map<String, String>) question.get("mydata");
                if (mydata != null) {
                    String errorAnswer = "";
                    for (Map.Entry<String, String> entry : mydata.entrySet()) {
                        String key = entry.getKey();
                        errorAnswer += formatIndex(key, errorAnswer);
                    }
                    errorTV.setText(errorAnswer);
                } else {
                    errorTV.setText("");
                }
            }
        } else {
            rightLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }

        answerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Maps positions "0" through "6" to the letters "A" through "G". The letter replaces baseStr,
     * so callers append the single returned letter with +=; any other key returns baseStr
     * unchanged.
     */
    private String formatIndex(String index, String baseStr) {
        if ("0".equals(index)) {
            baseStr = "A";
        } else if ("1".equals(index)) {
            baseStr = "B";
        } else if ("2".equals(index)) {
            baseStr = "C";
        } else if ("3".equals(index)) {
            baseStr = "D";
        } else if ("4".equals(index)) {
            baseStr = "E";
        } else if ("5".equals(index)) {
            baseStr = "F";
        } else if ("6".equals(index)) {
            baseStr = "G";
        }

        return baseStr;
    }

    /**
     * 恢复答题状态
     */
    @SuppressWarnings("unchecked")
    private void restoreAnswerState() {
        // 根据mydata等是否有值来判断是否保留用户答题状态
        Map<String, String> mydata = (Map<String, String>) question.get("mydata");
        // Restoring a saved answer needs both mydata and myIsRight, so selections made on types 2
        // and 10 before submitting do not reveal the result. The isShowResult setting reveals it
        // regardless. The list is disabled in either case.
        if ((mydata != null && question.get("myIsRight") != null) || "1".equals(settings.get("isShowResult"))) {
            showResult();
            optionList.setEnabled(false);   //失能
        }
    }

    /**
     * Redraws the options from the current question map and reapplies any saved result.
     */
    public void refresh() {
        // 获取当前题型
        int test_type = Integer.parseInt((String) question.get("test_type"));
        if (test_type == 1 || test_type == 2 || test_type == 10 || test_type == 3 || test_type == 101) {
            OptionAdapter adapter = (OptionAdapter) optionList.getAdapter();
            adapter.notifyDataSetChanged();
        }

        restoreAnswerState();
    }

    /**
     * Redraws the options, but reopens the question only when myIsRight is absent. An answered
     * question keeps its result panel and its disabled list.
     */
    public void resetAnswer() {
        // 获取当前题型
        int test_type = Integer.parseInt((String) question.get("test_type"));

        if (test_type == 1 || test_type == 2 || test_type == 10 || test_type == 3 || test_type == 101) {
            OptionAdapter adapter = (OptionAdapter) optionList.getAdapter();
            adapter.notifyDataSetChanged();
        }

        // 还原答案列表
        if (question.get("myIsRight") == null) {
            answerLayout.setVisibility(View.GONE);
            optionList.setEnabled(true);
        }
    }

    /**
     * Adds a favorite keyed by question id and type at most once locally: the lookup by id and
     * type runs first, and favorite_add runs only when it returns no rows. For user type "2", the
     * same map plus the stored mobile value also goes to user_favorite_add, whether or not the
     * local row already existed.
     */
    public void addFavorite(Map question, String type) {
        Map<String, String> favorite = new HashMap<String, String>();
        favorite.put("test_id", "" + question.get("id"));
        favorite.put("type", type);
        favorite.put("book_id", "" + question.get("book_id"));
        favorite.put("test_type", "" + question.get("test_type"));
        favorite.put("chapter_id", "" + question.get("chapter_id"));
        favorite.put("time", DateUtil.getNow());
        favorite.put("dataBaseName", "userdb");

        // 先查询是否已经存在
        DaoResult result = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + type);
        List<Map> items = result.getItems();
        if (items.size() == 0) {   // 不存在才进行添加
            DataContext.getContext().doBexById("favorite_add", favorite);
        }

        // 用户类型为2时，附带手机号再保存一次
        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = prefs.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String user_type = prefs.getString("com.beltetix.app.exercise.activity.User_type", "");
        if ("2".equals(user_type)) {
            favorite.put("mobile", mobile);
            DataContext.getContext().doBexById("user_favorite_add", favorite);
        }
    }

    /**
     * Mirrors addFavorite. Local rows are deleted only when the lookup finds one, and for user
     * type "2" the id, type and mobile value go to user_favorite_del.
     */
    public void removeFavorite(Map question, String type) {
        DaoResult result = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + type);
        List<Map> items = result.getItems();
        if (items.size() > 0) {   // 存在才进行删除
            DataContext.getContext().doBexById("favorite_remove", "dataBaseName=userdb&a=" + question.get("id") + "&b=" + type);
        }

        Map<String, String> favorite = new HashMap<String, String>();
        favorite.put("test_id", "" + question.get("id"));
        favorite.put("type", type);

        // 用户类型为2时，附带手机号再删除一次
        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = prefs.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String user_type = prefs.getString("com.beltetix.app.exercise.activity.User_type", "");
        if ("2".equals(user_type)) {
            favorite.put("mobile", mobile);
            DataContext.getContext().doBexById("user_favorite_del", favorite);
        }
    }

    /**
     * Raises the size by one sp up to 30 and commits it; a stored 18 becomes 19. At 30 only a
     * dialog is shown. Option rows pick up the new size because getView reads the preference on
     * each redraw.
     */
    public void increaseFontSize() {
        final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        if (fontSize == 30) {
            DialogUtil.showDialog(getActivity(), "", "字体已经是最大了！");
            return ;
        }

        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ++fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        OptionAdapter adapter = (OptionAdapter)optionList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Save the value
        Editor editor = prefs.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.fontSize", fontSize);
        editor.commit();
    }

    /**
     * Lowers the size by one sp down to 14 and commits it. At 14 only a dialog is shown and
     * nothing changes.
     */
    public void decreaseFontSize() {
        final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        if (fontSize == 14) {
            DialogUtil.showDialog(getActivity(), "", "字体已经是最小了！");
            return ;
        }

        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, --fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        OptionAdapter adapter = (OptionAdapter)optionList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Save the value
        Editor editor = prefs.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.fontSize", fontSize);
        editor.commit();
    }

    /**
     * Reapplies the stored size to the stem and explanation only. Option rows get it from getView.
     */
    public void applyFontSize() {
        final SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * Applies the colors used when nightMode is 1 and stores 1, so setupViews and the adapter use
     * them on later draws.
     */
    public void setNightMode() {
        // 改变背景色与文字色
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
        frameLayout.setBackgroundColor(Color.parseColor("#1d232f"));
        questionView.setTextColor(Color.parseColor("#b3afaf"));
        referenceView.setTextColor(Color.parseColor("#b3afaf"));
        OptionAdapter adapter = (OptionAdapter)optionList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Save the value
        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);;
        Editor editor = prefs.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.nightMode", 1);
        editor.commit();
    }

    /**
     * Day counterpart of setNightMode; it stores 0.
     */
    public void setDayMode() {
        // 改变背景色与文字色
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
        frameLayout.setBackgroundColor(Color.parseColor("#ededed"));
        questionView.setTextColor(Color.parseColor("#1d232f"));
        referenceView.setTextColor(Color.parseColor("#1d232f"));
        OptionAdapter adapter = (OptionAdapter)optionList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Save the value
        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);;
        Editor editor = prefs.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        editor.commit();
    }

    /**
     * Writes one record per graded answer, with is_right "1" or "0". Other fields are copied as
     * strings from the question map, so a missing key is stored as the text "null".
     */
    private void recordAnswer(Map question, String is_right) {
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
     * Adapter over the option rows. Each getView call inflates a new row and reads font size,
     * night mode and answer state, so notifyDataSetChanged is enough to restyle every option.
     */
    private class OptionAdapter extends BaseAdapter{

        private LayoutInflater inflater;
        private List<Map> items;

        public OptionAdapter(Context context,List<Map> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.topic_list_item, null);
            Map item = items.get(position);

            TextView item_name = (TextView) view.findViewById(R.id.item_name);
            String item_name_str = (String) item.get("ans");
            item_name_str = item_name_str.replace("\\n", "\n").replace("\t", " ");
            item_name.setText(AppUtils.convertHtmlToText(item_name_str));

            // Set option font size
            SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            int fontSize = prefs.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
            item_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            int nightMode = prefs.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
            if (nightMode == 1) {
                item_name.setTextColor(Color.parseColor("#b3afaf"));
            } else {
                item_name.setTextColor(Color.parseColor("#1d232f"));
            }

            int test_type = Integer.parseInt((String) question.get("test_type"));
            Map<String, String> mydata = (Map<String, String>) question.get("mydata");

            ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
            // Types 1, 3 and 101, and types 2 and 10 once graded, show the correct option as
            // selected when results are forced or an answer exists. Each chosen position is then
            // overridden with the right or wrong mark.
            if (test_type == 1 || test_type == 3 || test_type == 101 ||
                    (test_type==2 &&  question.get("myIsRight")!= null ) || (test_type == 10 && question.get("myIsRight") != null)) {   // 单选，判断题直接提交并显示答案
                if (1 == (Integer) item.get("is_right") && ("1".equals(settings.get("isShowResult")) || mydata!=null)) {
                    imageIcon.setImageResource(R.drawable.exercise_option_s);
                } else {
                    imageIcon.setImageResource(R.drawable.exercise_option_n);
                }

                if (mydata != null && ("1".equals(mydata.get("" + position)))) {
                    if (1 == (Integer) item.get("is_right")) {
                        imageIcon.setImageResource(R.drawable.exercise_option_t);
                    } else {
                        imageIcon.setImageResource(R.drawable.exercise_option_f);
                    }
                }
            } else {    // 多选
                // 根据当前答题状态显示图标
                if (mydata != null) {
                    // Before submission on types 2 and 10, the icon reflects only the selection in
                    // mydata. With isShowResult "1", correct options are then forced to the
                    // selected icon.
                    if ("1".equals(mydata.get("" + position))) {
                        imageIcon.setImageResource(R.drawable.exercise_option_s);
                    } else {
                        imageIcon.setImageResource(R.drawable.exercise_option_n);
                    }
                }
                // 如果显示结果则先显示正确答案
                if (1 == (Integer) item.get("is_right") && "1".equals(settings.get("isShowResult"))) {
                    imageIcon.setImageResource(R.drawable.exercise_option_s);
                }
            }

            return view;
        }
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Shows attempt counts for the question from the first row of record_count_by_id; with no rows
     * the text view keeps its old content. count, rightCount and errorCount must be Integer values
     * for the int casts.
     */
    public void showStatistics() {
        String statBuffer;
        DaoResult result = DataContext.getContext().doBexById("record_count_by_id", "dataBaseName=userdb&test_id=" + question.get("id"));
        List<Map> items = result.getItems();
        if (items.size() > 0) {
            Map item = items.get(0);
            statBuffer = "做题数:" + (int) item.get("count") + "  做对数:" + (int) item.get("rightCount") + "  做错数:" + (int) item.get("errorCount") + "";
            TextView statistics_textView = (TextView) rootView.findViewById(R.id.statistics_textView);
            statistics_textView.setText(statBuffer);
        }
    }

    /**
     * 在后台线程里取图片（缓存，否则网络），取到后在界面线程显示到view上
     */
    public void loadImage(final String url, final ImageView view) {
        // The host activity must be a FavoriteReadActivity, whose memory and disk caches are used
        // here.
        FavoriteReadActivity activity = (FavoriteReadActivity)getActivity();
        final BitmapCache bitmapCache = activity.bitmapCache;
        final DiskImageCache diskImageCache = activity.diskImageCache;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looks in memory, then on disk, then on the network. A disk hit is copied into
                // memory, a network result is saved to both caches, and a failed fetch leaves both
                // caches unchanged.
                Bitmap bitmap = bitmapCache.get(url);
                if (bitmap == null) {
                    bitmap = diskImageCache.load(url);
                    if (bitmap == null) {
                        bitmap = BitmapFetcher.fetch(url);
                        if (bitmap != null) {
                            // 缓存下来，下次可以使用
                            diskImageCache.save(bitmap, url);
                            bitmapCache.put(url, bitmap);
                        }
                    } else {
                        bitmapCache.put(url, bitmap);
                    }
                }
                final Bitmap shown = bitmap;
                // setImageBitmap must run on the UI thread, so the result is posted to the view. A
                // null result is still posted, which clears the image.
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
