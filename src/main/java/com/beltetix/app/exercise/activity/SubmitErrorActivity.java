/*
 * Collects an error report on one question, which arrives as the param map. Ticking the six
 * checkboxes keeps selectedErrors equal to the labels of the ticked boxes. A 提交 text view, added
 * to the title bar at runtime, checks that at least one box is ticked and that the remark is
 * neither blank nor over 200 characters. It then turns the labels into error0 to error5 flags,
 * adds the question id, its first ten characters, a timestamp and device details, and sends the
 * map through the submit_error query. A static instance reference, cleared on destroy, serves as
 * the dialog context.
 */
package com.beltetix.app.exercise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.core.util.DateUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提交错误的题的信息
 * 
 */
public class SubmitErrorActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private ImageView leftButton;
    private TextView titleText;

    /**
     * Question row from the param extra; submitting reads its id and qus keys.
     */
    private Map question;
    
    private static AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_submit_error);
        SubmitErrorActivity.activity = this;
        // Created before the listeners are attached below, since ticking a box adds to it.
        this.selectedErrors = new ArrayList();

        // 从Intent过来的参数
        Intent intent = this.getIntent();
        this.question = (Map) intent.getSerializableExtra("param");
        
        // 标题
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("感谢您，对本题的纠错反馈");

        //左侧按钮
        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubmitErrorActivity.this.finish();
                // Finishing first lets the right_in/right_out pair animate this screen's exit.
                SubmitErrorActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        // ids
        CheckBox checkBox0 = (CheckBox)  findViewById(R.id.checkBox0);
        CheckBox checkBox1 = (CheckBox)  findViewById(R.id.checkBox1);
        CheckBox checkBox2 = (CheckBox)  findViewById(R.id.checkBox2);
        CheckBox checkBox3 = (CheckBox)  findViewById(R.id.checkBox3);
        CheckBox checkBox4 = (CheckBox)  findViewById(R.id.checkBox4);
        CheckBox checkBox5 = (CheckBox)  findViewById(R.id.checkBox5);
        
        // check绑事件
        checkBox0.setOnCheckedChangeListener(this);
        // All six boxes share this activity as listener, so each box's own text decides what is
        // added or removed.
        checkBox1.setOnCheckedChangeListener(this);
        checkBox2.setOnCheckedChangeListener(this);
        checkBox3.setOnCheckedChangeListener(this);
        checkBox4.setOnCheckedChangeListener(this);
        checkBox5.setOnCheckedChangeListener(this);
        
        // 文本框
        final EditText remark = (EditText) findViewById(R.id.editText);
        
        // 工具栏
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);

        // The submit control is a TextView built in code and placed in the title layout,
        // right-aligned and vertically centred with a 15dp right margin.
        final TextView btnText = new TextView(SubmitErrorActivity.this);
        btnText.setText("提交");
        btnText.setTextColor(Color.parseColor("#FFFFFF"));
        btnText.setTextSize(AppUtils.sp2px(this, 6.0F));
        RelativeLayout.LayoutParams RLparams = new RelativeLayout.LayoutParams(0, 0);
        RLparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        RLparams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        RLparams.rightMargin = AppUtils.dp2px(this, 15.0F);
        RLparams.addRule(RelativeLayout.CENTER_VERTICAL);
        RLparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnText.setLayoutParams(RLparams);
        
        titleLayout.addView(btnText);
        
        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing ticked the user is prompted and nothing is sent.
                if(SubmitErrorActivity.this.selectedErrors.size() == 0){
                    DialogUtil.showDialog(SubmitErrorActivity.activity, "提示信息", "您未选择选项！");
                    return;
                }
                
                // A remark of only spaces counts as empty after trimming.
                if("".equals(remark.getText().toString().trim()) || remark.getText() == null){
                    DialogUtil.showDialog(SubmitErrorActivity.activity, "提示信息", "劳烦您填写一下错误说明，谢谢了！");
                    return;
                }
                // The limit counts the untrimmed text, so surrounding spaces count toward 200 even
                // though the sent remark is trimmed.
                if(remark.getText().length() > 200){
                    DialogUtil.showDialog(SubmitErrorActivity.activity, "提示信息", "错误说明不能大于200个字符。");
                    return;
                }
                
                Map paramMap = new HashMap();
                
                // Each ticked label matching one of the six texts sets "1" under its error key;
                // unticked categories have no key at all, and an unmatched label adds nothing.
                for (int i = 0; i < SubmitErrorActivity.this.selectedErrors.size(); i++) {
                    String code = (String)SubmitErrorActivity.this.selectedErrors.get(i);
                    if ("含有错字".equals(code)) {
                        paramMap.put("error0", "1");
                    }
                    else if ("答案错误".equals(code)) {
                        paramMap.put("error1", "1");
                    }
                    else if ("选项不正确".equals(code)) {
                        paramMap.put("error2", "1");
                    }
                    else if ("题目不完整".equals(code)) {
                        paramMap.put("error3", "1");
                    }
                    else if ("试题重复".equals(code)) {
                        paramMap.put("error4", "1");
                    }
                    else if ("解析不正确".equals(code)) {
                        paramMap.put("error5", "1");
                    }
                }
                // 题id
                paramMap.put("testid", SubmitErrorActivity.this.question.get("id"));
                // 为题的前10个字符
                String questionText = (String) SubmitErrorActivity.this.question.get("qus");
                // A 25-character question sends its first 10 characters; a 6-character one goes
                // whole.
                paramMap.put("testtitle", questionText.substring(0, Math.min(10, questionText.length())));
                // 错误说明
                paramMap.put("remark", remark.getText().toString().trim());
                // 发送时间
                paramMap.put("time", DateUtil.getDateTime("yyyyMMddHHmmss"));
                // 手机系统信息
                paramMap.put("sysinfo", android.os.Build.BRAND + ";" + android.os.Build.MODEL + ";" + android.os.Build.VERSION.SDK + ";" + android.os.Build.VERSION.RELEASE);
                
                // 发送数据
                DaoResult daoResult = DataContext.getContext().doBexById("submit_error", paramMap);

                // Only flag 1 shows the thanks dialog and closes the screen; any other result
                // shows the failure and leaves the screen open.
                if (daoResult.getFlag() == 1) {

                    // Built on the static instance; its only button finishes the screen with the
                    // back animation.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubmitErrorActivity.activity);
                    //对话框标题
                    builder.setTitle("提示信息");
                    //对话框内容
                    builder.setMessage("非常感谢您的反馈，我们会竭尽全力完善题库。");
                    // 对话框按钮
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton) {
                             SubmitErrorActivity.this.finish();
                             SubmitErrorActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                         }
                        }
                    ).show();
                } else {
                    // The failure dialog shows the message carried by the result.
                    DialogUtil.showDialog(SubmitErrorActivity.activity, "提示信息", daoResult.getMessage());
                }
            }
        });
    }
    
    /**
     * Trimmed labels of the ticked boxes in tick order; created in onCreate.
     */
    List selectedErrors;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Adds on tick and removes the first equal label on untick, so the list mirrors the ticked
        // boxes.
        if (isChecked) {
            SubmitErrorActivity.this.selectedErrors.add(buttonView.getText().toString().trim());
        }
        else {
            SubmitErrorActivity.this.selectedErrors.remove(buttonView.getText().toString().trim());
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    // 不再持有已销毁的界面
    @Override
    protected void onDestroy() {
        // Compared first so an older instance's destruction leaves a newer one's reference in
        // place.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
}
