/*
 * Shows one practice question and records the user's answer to it. The question fields and a
 * result-flag map arrive as fragment arguments, and bindViews draws from them the stem, pictures,
 * options loaded by a data query, and the explanation. Taps write the picks into questionData
 * under "mydata" (option index as a string, mapped to "1") and a verdict under "myIsRight", then
 * ask the host TestReadActivity to page forward. When "isShowResult" is "1", the answer panel is
 * shown and the options are disabled. Font size and night mode are kept in the "user" preferences,
 * and favorites and answer records go through DataContext queries.
 */
package com.beltetix.app.exercise.activity.testdetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Set;

/**
 * 刷题
 */
public class TestReadFragment extends Fragment {
    /**
     * Bundle keys for the two maps passed to newInstance: the question data and the result flags.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onCreateView, so the public refresh, font and mode methods can only be called after
     * the view exists.
     */
    public View rootView;//所有控件集合

    /**
     * Shared, mutable question map. It holds the string fields read here, such as "test_type",
     * "id" and "html_reference", plus the user's state: "mydata" maps an option index string to
     * "1", and "myIsRight" is "1" or "0". The same map is sent to SubmitErrorActivity.
     */
    public Map questionData;
    /**
     * Only "isShowResult" is read from it; the value "1" switches the page and its option rows
     * into answer-showing mode.
     */
    private Map resultFlags;

    /**
     * Rows from the "test_ans_list" query, in display order. A row's list position is the key used
     * in "mydata", and this field stays null for question types without options.
     */
    private List<Map> options;

    TextView questionText;
    TextView referenceText;
    MyListView optionList;
    /**
     * Hidden when the views are bound and revealed by showResultView; rightLayout and errorLayout
     * inside it carry the verdict.
     */
    View answerLayout;
    View rightLayout;
    View errorLayout;

    /**
     * The framework re-creates fragments through this no-argument constructor, so data must come
     * through newInstance and the arguments Bundle, not through constructor parameters.
     */
    public TestReadFragment() {
    }

    /**
     * 创建一个实例
     *
     * @param param1 param1
     * @param param2 param2
     * @return A new instance of fragment TestReadFragment.
     */
    public static TestReadFragment newInstance(Map param1, Map param2) {
        TestReadFragment fragment = new TestReadFragment();
        Bundle args = new Bundle();
        // Both maps must really be Serializable, or these casts throw; storing them in the
        // arguments lets them survive re-creation.
        args.putSerializable(ARG_PARAM1, (Serializable) param1);
        args.putSerializable(ARG_PARAM2, (Serializable) param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews reads questionData and resultFlags without a null check, so a fragment created
        // without these arguments cannot build its view.
        if (getArguments() != null) {
            questionData = (Map) getArguments().getSerializable(ARG_PARAM1);
            resultFlags = (Map) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_read, container, false);
        bindViews();
        return rootView;
    }

    /**
     * Fills every view from questionData in a fixed order and wires the listeners. It ends by
     * applying result mode, the stored font size and the day or night colors. showResultView
     * relies on the layouts and options set earlier in this method, so applyResultMode must stay
     * after them.
     */
    private void bindViews() {
        // 文本
        TextView qusView = (TextView) rootView.findViewById(R.id.tv_html_qus);
        String ques_contents = (String) questionData.get("html_qus");
        // The optional HTML intro is hidden when it is missing or empty. Literal two-character
        // "\n" sequences become real line breaks and tabs become spaces before the HTML is
        // converted.
        if (!"".equals(ques_contents) && ques_contents != null) {
            String msg = "" + ques_contents;
            msg = msg.replace("\\n", "\n");
            msg = msg.replace("\t", " ");
            CharSequence charSequence = AppUtils.convertHtmlToText(msg);
            qusView.setText(charSequence);
        } else {
            qusView.setVisibility(View.GONE);
        }
        questionText = (TextView) rootView.findViewById(R.id.tv_question);
        // The stem is prefixed with its number and a dot: sequence_number "3" and qus "Which…"
        // give "3.Which…". A missing field is concatenated as the text "null".
        String content = (String) questionData.get("sequence_number") + "." + (String) questionData.get("qus");
        content = content.replace("\\n", "\n");
        content = content.replace("\t", " ");
        CharSequence cs = AppUtils.convertHtmlToText(content);
        questionText.setText(cs);
        //题目图片
        ImageView questionPic = (ImageView) rootView.findViewById(R.id.question_pic);
        String img = (String) questionData.get("pic_qus");
        // pic_qus is a bare name. The asset "images/<name>.jpg" is tried first; if it cannot be
        // loaded, the same name is fetched from the image base URL on a background thread.
        if (!"".equals(img) && img != null) {
            String assetFilePath = "images/" + img + ".jpg";
            Bitmap bitmap = loadAssetBitmap(assetFilePath);
            if (bitmap != null) {
                questionPic.setImageBitmap(bitmap);
            } else {
                String httpPath = AppUtils.getImageBaseUrl() + img + ".jpg";
                loadBitmap(httpPath, questionPic);
            }
        }
        //选项
        int type = Integer.parseInt((String) questionData.get("test_type"));
        optionList = (MyListView) rootView.findViewById(R.id.list_view);
        if (type == 1 || type == 2 || type == 10 || type == 3 || type == 101) {//带选项的题型
            // The options of this question are selected with "a=<id>". A flag below 1 shows a
            // dialog, but the items are still read and bound.
            DaoResult result = DataContext.getContext().doBexById("test_ans_list", "a=" + questionData.get("id"));
            if (result.getFlag() < 1) {
                DialogUtil.showDialog(getActivity(), "", "");
            }
            options = result.getItems();
            optionList.setAdapter(new OptionAdapter(getActivity(), options));
            optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    int type = Integer.parseInt((String) questionData.get("test_type"));
                    if (type == 1 || type == 3 || type == 101) {
                        // For single-answer types the old pick and verdict are cleared first, so a
                        // tap replaces the previous answer. After this removal the branch below
                        // always stores a new map holding only index i.
                        questionData.remove("mydata");
                        questionData.remove("myIsRight");
                        Map option = options.get(i);
                        // is_right must be stored as an Integer; the cast unboxes it and 1 means
                        // correct.
                        boolean isRight = 1 == (int) option.get("is_right") ? true : false;
                        ImageView icon = (ImageView) view.findViewById(R.id.image_icon);
                        icon.setImageResource(R.drawable.exercise_option_s);
                        if (questionData.get("mydata") == null) {
                            Map data = new HashMap();
                            questionData.put("mydata", data);
                            data.put("" + i, "1");
                        } else {
                            Map data = (Map) questionData.get("mydata");
                            data.put("" + i, "1");
                        }
                        if (isRight) {
                            questionData.put("myIsRight", "1");
                        } else {
                            questionData.put("myIsRight", "0");
                        }
                        ((TestReadActivity) getActivity()).goToNextPage();
                    } else if (type == 2 || type == 10) {
                        // Multi-select taps toggle index i in "mydata" without grading. For
                        // example, tapping rows 0, 2, then 0 again leaves {"2":"1"}.
                        if (questionData.get("mydata") == null) {
                            Map data = new HashMap();
                            questionData.put("mydata", data);
                        }
                        Map data = (Map) questionData.get("mydata");
                        if (!"1".equals(data.get("" + i))) {
                            data.put("" + i, "1");
                            ImageView icon = (ImageView) view.findViewById(R.id.image_icon);
                            icon.setImageResource(R.drawable.exercise_option_s);
                        } else {
                            data.remove("" + i);
                            ImageView icon = (ImageView) view.findViewById(R.id.image_icon);
                            icon.setImageResource(R.drawable.exercise_option_n);
                        }
                    }
                }
            });
            optionList.setFocusable(false);
            // The adapter must already be set so each row can be measured; the list is then sized
            // to show all rows without its own scrolling.
            fitListHeight(optionList);
            final Button multiButton = (Button) rootView.findViewById(R.id.multi_button);
            multiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In result mode the confirm button does nothing, so a shown answer cannot be
                    // re-graded.
                    if ("1".equals(resultFlags.get("isShowResult"))) {
                        return;
                    }
                    //验证答案
                    Map data = (Map) questionData.get("mydata");
                    // The map is created when missing so the empty check below can run and
                    // "mydata" exists afterwards.
                    if (data == null) {
                        data = new HashMap();
                        questionData.put("mydata", data);
                    }
                    if (data.size() == 0) {
                        DialogUtil.showDialog(getActivity(), "", "这是多选题，至少选择一个答案！");
                        return;
                    }
                    // The answer is wrong if any correct option is unpicked or the pick count
                    // differs from the number of correct options. With correct {0,2}: picking
                    // {0,2} is right, {0,1,2} fails the count check (3≠2), and {0} misses index 2.
                    boolean isWrong = false;
                    int rightOptionCount = 0;
                    for (int i = 0; i < options.size(); i++) {
                        Map option = options.get(i);
                        boolean right = 1 == (int) option.get("is_right") ? true : false;
                        if (right) {
                            rightOptionCount++;
                            if (data.get("" + i) == null) {
                                isWrong = true;
                            }
                        }
                    }
                    if (data.size() != rightOptionCount) {
                        isWrong = true;
                    }
                    if (isWrong) {
                        questionData.put("myIsRight", "0");
                    }
                    if (!isWrong) {
                        questionData.put("myIsRight", "1");
                    }
                    ((TestReadActivity) getActivity()).goToNextPage();
                }
            });
            // The confirm button is only needed for the multi-select types 2 and 10.
            if (type == 1 || type == 3 || type == 101) {//单选类题型不显示多选按钮
                multiButton.setVisibility(View.GONE);
            }
        } else {
            //其他题型：隐藏选项和多选按钮
            Button multiButton = (Button) rootView.findViewById(R.id.multi_button);
            optionList.setVisibility(View.GONE);
            multiButton.setVisibility(View.GONE);
        }

        //解析
        referenceText = (TextView) rootView.findViewById(R.id.tv_html_reference);
        // html_reference must be present, since replace is called on it directly. It gets the same
        // newline and tab clean-up as the stem.
        String html_reference = (String) questionData.get("html_reference");
        html_reference = html_reference.replace("\\n", "\n");
        html_reference = html_reference.replace("\t", " ");//内容格式调整
        referenceText.setText(AppUtils.convertHtmlToText(html_reference));

        answerLayout = rootView.findViewById(R.id.answerLayout);
        // The answer panel starts hidden; applyResultMode below reveals it when results are to be
        // shown.
        answerLayout.setVisibility(View.GONE);
        rightLayout = rootView.findViewById(R.id.rightLinearLayout);
        errorLayout = rootView.findViewById(R.id.errorLinearLayout);
        //解析中图片
        ImageView refPic = (ImageView) rootView.findViewById(R.id.referece_pic);
        // The explanation picture uses the same asset-first, network-fallback lookup as the
        // question picture.
        img = (String) questionData.get("pic_reference");
        if (!"".equals(img) && img != null) {
            String assetFilePath = "images/" + img + ".jpg";
            Bitmap bitmap = loadAssetBitmap(assetFilePath);
            if (bitmap != null) {
                refPic.setImageBitmap(bitmap);
            } else {
                String httpPath = AppUtils.getImageBaseUrl() + img + ".jpg";
                loadBitmap(httpPath, refPic);
            }
        }
        applyResultMode();
        //字体大小
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // The size is in sp and defaults to 18. The same preference key is read by OptionAdapter
        // and changed by the font methods.
        int tSize = pref.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
        //夜间模式
        int nightMode = pref.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        // 1 selects the night palette; any other value, including the default 0, selects the day
        // palette. Both use the same colors as applyNightMode and applyDayMode.
        if (nightMode == 1) {
            FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
            layout.setBackgroundColor(Color.parseColor("#1d232f"));
            questionText.setTextColor(Color.parseColor("#b3afaf"));
            referenceText.setTextColor(Color.parseColor("#b3afaf"));
        } else {
            FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
            layout.setBackgroundColor(Color.parseColor("#ededed"));
            questionText.setTextColor(Color.parseColor("#1d232f"));
            referenceText.setTextColor(Color.parseColor("#1d232f"));
        }
        //绑定错题反馈点击事件
        TextView errorTextView = (TextView) rootView.findViewById(R.id.error_correct_textView);
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SubmitErrorActivity.class);
                // The whole question map, current picks included, is passed as the "param" extra,
                // so it must be Serializable. The image listener below does the same.
                intent.putExtra("param", (Serializable) questionData);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });
        ImageView errorImageView = (ImageView) rootView.findViewById(R.id.error_correct_pic);
        errorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SubmitErrorActivity.class);
                intent.putExtra("param", (Serializable) questionData);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });
    }

    /**
     * Sums each row's height, measured with measure(0,0), which means an unspecified size. It adds
     * 50 px per row, the dividers between rows and the top and bottom padding. For example, 4 rows
     * of 100 px with a 2 px divider and 10 px padding on each side give 4×150 + 3×2 + 20 = 626 px.
     */
    public void fitListHeight(MyListView listview) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listview.getAdapter();
        // 没有Adapter时不计算
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // A null convertView makes the adapter build a fresh row for each measurement.
            View listItem = listAdapter.getView(i, null, listview);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight() + 50; // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height = totalHeight + (listview.getDividerHeight() * (listAdapter.getCount() - 1)) + listview.getPaddingTop() + listview.getPaddingBottom();
        listview.setLayoutParams(params);
    }

    /**
     * Returns null when the asset cannot be opened or decoded, which is what makes callers fall
     * back to the network.
     */
    private Bitmap loadAssetBitmap(String pictureName) {
        Bitmap mbitmap = null;
        InputStream fis = null;
        AssetManager am = getResources().getAssets();
        try {
            fis = am.open(pictureName);
            mbitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mbitmap;
    }

    /**
     * Builds option rows from options. Every getView reads questionData, resultFlags and the
     * preferences again, so notifyDataSetChanged is enough to show new picks, result mode, font
     * size or colors.
     */
    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map> items;

        public OptionAdapter(Context c, List<Map> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(c);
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
            // No row is reused, so each call applies the current settings to a new view.
            View v = inflater.inflate(R.layout.topic_list_item, null);
            final Map item = items.get(position);
            TextView textView = (TextView) v.findViewById(R.id.item_name);
            String msg = (String) item.get("ans");
            msg = msg.replace("\\n", "\n");
            msg = msg.replace("\t", " ");
            textView.setText(AppUtils.convertHtmlToText(msg));

            SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            int tSize = pref.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
            //夜间模式
            int nightMode = pref.getInt("com.beltetix.app.exercise.fragment.nightMode", 0);
            if (nightMode == 1) {
                textView.setTextColor(Color.parseColor("#b3afaf"));
            } else {
                textView.setTextColor(Color.parseColor("#1d232f"));
            }

            int type = Integer.parseInt((String) questionData.get("test_type"));
            Map allData = (Map) questionData.get("mydata");
            ImageView icon = (ImageView) v.findViewById(R.id.image_icon);
            // Outside result mode the icons mirror the picks; with no "mydata" yet, the icon keeps
            // the layout's default.
            if (!"1".equals(resultFlags.get("isShowResult"))) {
                if (allData != null) {
                    boolean isMe = allData.get("" + position) != null && "1".equals(allData.get("" + position)) ? true : false;
                    if (isMe) {
                        icon.setImageResource(R.drawable.exercise_option_s);
                    } else {
                        icon.setImageResource(R.drawable.exercise_option_n);
                    }
                }
            } else {
                //显示答案时
                if (type == 1 || type == 3 || type == 101
                        || (type == 2 && questionData.get("myIsRight") != null)
                        || (type == 10 && questionData.get("myIsRight") != null)) {
                    boolean isRight = 1 == (int) item.get("is_right") ? true : false;
                    if (isRight && ("1".equals(resultFlags.get("isShowResult")) || allData != null)) {//标准答案
                        icon.setImageResource(R.drawable.exercise_option_s);
                    } else {
                        icon.setImageResource(R.drawable.exercise_option_n);
                    }
                    boolean isMe = allData == null || (allData.get("" + position) == null || !"1".equals(allData.get("" + position))) ? false : true;
                    if (isMe) {//自己选的：区分答对、答错
                        boolean isMyRight = 1 == (int) item.get("is_right") ? true : false;
                        if (isMyRight) {
                            icon.setImageResource(R.drawable.exercise_option_t);
                        } else {
                            icon.setImageResource(R.drawable.exercise_option_f);
                        }
                    }
                } else {
                    // A multi-select question in result mode without a verdict shows the user's
                    // picks, then marks every correct option as selected over them.
                    if (allData != null) {
                        boolean isMe = allData.get("" + position) != null && "1".equals(allData.get("" + position)) ? true : false;
                        if (isMe) {
                            icon.setImageResource(R.drawable.exercise_option_s);
                        } else {
                            icon.setImageResource(R.drawable.exercise_option_n);
                        }
                    }
                    boolean isRight = 1 == (int) item.get("is_right") ? true : false;
                    if (isRight && "1".equals(resultFlags.get("isShowResult"))) {
                        icon.setImageResource(R.drawable.exercise_option_s);
                    }
                }
            }
            return v;
        }
    }

    /**
     * For option types it shows the right or error panel based on "myIsRight"; any value other
     * than "1", including none, counts as wrong. A wrong answer also lists the correct letters and
     * the picked letters. Other types show only the answer panel with neither verdict.
     */
    private void showResultView() {
        int type = Integer.parseInt((String) questionData.get("test_type"));
        if (type == 1 || type == 2 || type == 10 || type == 3 || type == 101 ) {//带选项的题型
            boolean isRight = "1".equals((String) questionData.get("myIsRight")) ? true : false;
            if (isRight) {//答对了
                errorLayout.setVisibility(View.GONE);
                rightLayout.setVisibility(View.VISIBLE);
            } else {//答错了
                rightLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }
            if (!isRight) {//答错了
                TextView rightAnswerText = (TextView) errorLayout.findViewById(R.id.rightTextView);
                String temp = "";
                // Correct letters are appended in option order, so correct indices 0 and 2 give
                // "AC".
                for (int i = 0; i < options.size(); i++) {
                    Map option = options.get(i);
                    boolean right = 1 == (int) option.get("is_right") ? true : false;
                    if (right) {
                        String tempOption = "" + i;
                        temp += optionLabel(tempOption, temp);
                    }
                }
                rightAnswerText.setText(temp);
                TextView errorTextView = (TextView) errorLayout.findViewById(R.id.errorTextView);
                Map data = (Map) questionData.get("mydata");
                if (data != null) {
                    StringBuilder builder = new StringBuilder();
                    Set<Map.Entry> entrys = data.entrySet();
                    // Picked letters follow the iteration order of the "mydata" entry set, which
                    // for a HashMap need not match option order.
                    for (Map.Entry e : entrys) {
                        String tempOption = (String) e.getKey();
                        builder.append(optionLabel(tempOption, builder.toString()));
                    }
                    errorTextView.setText(builder.toString());
                } else {
                    errorTextView.setText("");
                }
            }
        } else {
            rightLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }
        // The panel becomes visible for every question type, whether or not a verdict panel is
        // shown.
        answerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the index strings "0" to "6" to "A" to "G", so "2" gives "C". Any other value returns
     * the second argument unchanged.
     */
    private String optionLabel(String option, String temp) {
        if ("0".equals(option)) {
            temp = "A";
        } else if ("1".equals(option)) {
            temp = "B";
        } else if ("2".equals(option)) {
            temp = "C";
        } else if ("3".equals(option)) {
            temp = "D";
        } else if ("4".equals(option)) {
            temp = "E";
        } else if ("5".equals(option)) {
            temp = "F";
        } else if ("6".equals(option)) {
            temp = "G";
        }
        return temp;
    }

    /**
     * Only switches results on; hiding the panel again is done by refreshAnswerState.
     */
    private void applyResultMode() {
        if ("1".equals(resultFlags.get("isShowResult"))) {
            showResultView();
            optionList.setEnabled(false);
        }
    }

    /**
     * For the host to call after the result flags change. It redraws the option rows, whose
     * adapter exists only for option types, and then reveals results if the flag is now "1".
     */
    public void refreshOptions() {
        int type = Integer.parseInt((String) questionData.get("test_type"));
        if (type == 1 || type == 2 || type == 10 || type == 3 || type == 101) {//带选项的题型
            ((OptionAdapter) optionList.getAdapter()).notifyDataSetChanged();
        }
        applyResultMode();
    }

    /**
     * Redraws the rows; if no verdict has been recorded, it hides the answer panel and unlocks the
     * options. An existing verdict leaves the panel as it is.
     */
    public void refreshAnswerState() {
        int type = Integer.parseInt((String) questionData.get("test_type"));
        if (type == 1 || type == 2 || type == 10 || type == 3 || type == 101) {//带选项的题型
            ((OptionAdapter) optionList.getAdapter()).notifyDataSetChanged();
        }
        if (questionData.get("myIsRight") == null) {
            answerLayout.setVisibility(View.GONE);
            optionList.setEnabled(true);
        }
    }

    /**
     * Adds a local favorite in "userdb" only when none exists for this id and type, so repeated
     * calls do not duplicate it. Values are stringified with "" +, so a missing field is stored as
     * "null".
     */
    public void addFavorite(Map data, String type) {
        Map addData = new HashMap();
        addData.put("test_id", "" + data.get("id"));
        addData.put("type", type);
        addData.put("book_id", "" + data.get("book_id"));
        addData.put("test_type", "" + data.get("test_type"));
        addData.put("chapter_id", "" + data.get("chapter_id"));
        addData.put("time", DateUtil.getNow());
        addData.put("dataBaseName", "userdb");
        DaoResult result = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + data.get("id") + "&b=" + type);
        if (result.getItems().size() == 0) {
            DataContext.getContext().doBexById("favorite_add", addData);
        }
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = pref.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String user_type = pref.getString("com.beltetix.app.exercise.activity.User_type", "");
        //用户类型不是2时，直接返回
        if (!"2".equals(user_type)) {
            return;
        }
        addData.put("mobile", mobile);
        DataContext.getContext().doBexById("user_favorite_add", addData);
    }

    /**
     * Mirrors addFavorite: the local row is removed only if the lookup finds one. The user-side
     * delete is sent only for user type "2".
     */
    public void removeFavorite(Map data, String type) {
        DaoResult result = DataContext.getContext().doBexById("favorite_list_byID", "dataBaseName=userdb&a=" + data.get("id") + "&b=" + type);
        if (result.getItems().size() > 0) {
            DataContext.getContext().doBexById("favorite_remove", "dataBaseName=userdb&a=" + data.get("id") + "&b=" + type);
        }
        Map addData = new HashMap();
        addData.put("test_id", "" + data.get("id"));
        addData.put("type", type);
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = pref.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        String user_type = pref.getString("com.beltetix.app.exercise.activity.User_type", "");
        //用户类型不是2时，直接返回
        if (!"2".equals(user_type)) {
            return;
        }
        addData.put("mobile", mobile);
        DataContext.getContext().doBexById("user_favorite_del", addData);
    }

    /**
     * Grows the size by 1 sp up to 30; starting from the default 18, one call gives 19.
     * notifyDataSetChanged only schedules the row redraw, and the new value is committed before
     * this method returns, so the rows read it.
     */
    public void increaseFontSize() {
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        int tSize = pref.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        if (tSize == 30) {
            DialogUtil.showDialog(getActivity(), "", "字体已经是最大了！");
            return;
        }
        tSize += 1;
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
        OptionAdapter adapter = (OptionAdapter) optionList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.fontSize", tSize);
        editor.commit();
    }

    /**
     * Shrinks the size by 1 sp down to 14, applying and storing it the same way as
     * increaseFontSize.
     */
    public void decreaseFontSize() {
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        int tSize = pref.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        if (tSize == 14) {
            DialogUtil.showDialog(getActivity(), "", "字体已经是最小了！");
            return;
        }
        tSize -= 1;
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
        OptionAdapter adapter = (OptionAdapter) optionList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.fontSize", tSize);
        editor.commit();
    }

    /**
     * Reapplies the stored size to the stem and explanation only; option rows are not redrawn
     * here.
     */
    public void restoreFontSize() {
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        int fontSize = pref.getInt("com.beltetix.app.exercise.fragment.fontSize", 18);
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * Uses the same night palette as bindViews and stores 1, so option rows and later pages pick
     * it up from the preferences.
     */
    public void applyNightMode() {
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
        layout.setBackgroundColor(Color.parseColor("#1d232f"));
        questionText.setTextColor(Color.parseColor("#b3afaf"));
        referenceText.setTextColor(Color.parseColor("#b3afaf"));
        OptionAdapter adapter = (OptionAdapter) optionList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.nightMode", 1);
        editor.commit();
    }

    /**
     * Uses the day palette and stores 0; otherwise it follows the same steps as applyNightMode.
     */
    public void applyDayMode() {
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.read_FrameLayout);
        layout.setBackgroundColor(Color.parseColor("#ededed"));
        questionText.setTextColor(Color.parseColor("#1d232f"));
        referenceText.setTextColor(Color.parseColor("#1d232f"));
        OptionAdapter adapter = (OptionAdapter) optionList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences pref = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("com.beltetix.app.exercise.fragment.nightMode", 0);
        editor.commit();
    }

    /**
     * Writes one attempt row to "userdb" with isRight stored as given; questionData is not
     * changed.
     */
    public void recordAnswer(Map data, String isRight) {
        Map addData = new HashMap();
        addData.put("test_id", "" + data.get("id"));
        addData.put("is_right", isRight);
        addData.put("book_id", "" + data.get("book_id"));
        addData.put("test_type", "" + data.get("test_type"));
        addData.put("chapter_id", "" + data.get("chapter_id"));
        addData.put("dataBaseName", "userdb");
        DataContext.getContext().doBexById("record_add", addData);
    }

    /**
     * Reads the first row of per-question counts, whose fields must be Integers. When there are no
     * rows, the statistics text is left unchanged.
     */
    public void showStatistics() {
        DaoResult result = DataContext.getContext().doBexById("record_count_by_id", "dataBaseName=userdb&test_id=" + questionData.get("id"));
        if (result.getItems().size() > 0) {
            Map item = result.getItems().get(0);
            int count = (int) item.get("count");
            int rightCount = (int) item.get("rightCount");
            int errorCount = (int) item.get("errorCount");
            String statistics = "做题数:" + count + "  做对数:" + rightCount + "  做错数:" + errorCount + "";
            TextView statisticsView = (TextView) rootView.findViewById(R.id.statistics_textView);
            statisticsView.setText(statistics);
        }
    }

    /**
     * 在后台线程里取图片（缓存，否则网络），取到后在界面线程显示到view上
     */
    public void loadBitmap(final String url, final ImageView view) {
        // The host must be TestReadActivity. Its caches are captured here, before the thread
        // starts, so the background work does not touch the fragment.
        TestReadActivity parent = (TestReadActivity) getActivity();
        final BitmapCache cache = parent.bitmapCache;
        final DiskImageCache dic = parent.diskImageCache;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache.get(url); //try in memory
                // Lookup order is memory, then disk, then network. A disk hit is copied into
                // memory, and a fetched image is saved to both caches; a failed fetch caches
                // nothing.
                if (bitmap == null) { //not in memory
                    bitmap = dic.load(url); //try on disk
                    if (bitmap == null) { //not on disk
                        bitmap = BitmapFetcher.fetch(url); //fetch from source
                        if (bitmap != null) { //fetched correctly
                            dic.save(bitmap, url);
                            cache.put(url, bitmap);
                        }
                    } else { //found on disk
                        cache.put(url, bitmap);
                    }
                }
                // The final copy lets the UI runnable capture the result. A null result is still
                // posted, which sets a null bitmap on the view.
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
