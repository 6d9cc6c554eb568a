/*
 * Shows the user's profile screen. Everything it shows comes from the private "user"
 * SharedPreferences. The stored user type ("1", "2", anything else treated as unregistered)
 * chooses the header text, avatar, expiry line, main button label and target, and whether the
 * login link or the logout label appears. updateUserState rewrites the header and rebinds the main
 * button, while the inner adapter builds the phone, change-password and authorization rows by
 * reading the same preferences on each getView. Logout clears the user keys and refreshes header
 * and list; returning from another screen does the same refresh, gated by the paused flag set in
 * onPause.
 */
package com.beltetix.app.exercise.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.app.exercise.activity.HomePageActivity;
import com.beltetix.app.exercise.activity.LoginActivity;
import com.beltetix.app.exercise.activity.ModifyPasswordActivity;
import com.beltetix.app.exercise.activity.ProductPriceActivity;
import com.beltetix.app.exercise.activity.RegisterActivity;
import com.beltetix.kmf.android.core.util.DateUtil;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;

public class PersonalCenterFragment extends Fragment {

    public View rootView;
    ListView listView;
    /**
     * Cached type, default "0" when the key is missing; only the list click handler reads it, so
     * it must be reloaded after login or logout.
     */
    private String userType;
    TextView logoutButton;
    /**
     * Set in onPause so that onResume refreshes only after a real pause, not on the first resume
     * after creation.
     */
    boolean paused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_center, container, false);
        // Read before the click handler is installed so an early click already sees the stored
        // type.
        userType = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("com.beltetix.app.exercise.activity.User_type", "0");
        TextView textView = (TextView) rootView.findViewById(R.id.title_text);
        textView.setText("个人中心");
        ((ImageView) rootView.findViewById(R.id.left_btn)).setVisibility(View.INVISIBLE);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The adapter holds no user data of its own, so notifyDataSetChanged alone picks up a
        // changed user.
        listView.setAdapter(new PersonalCenterAdapter(getContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 1 is the change-password row and the only row with an action; for any type
                // other than "1" or "2" the click does nothing.
                if (position == 1) {
                    if("1".equals(userType) || "2".equals(userType)){
                        Intent intent = new Intent(getContext(), ModifyPasswordActivity.class);
                        intent.putExtra("param", (Serializable) null);
                        startActivity(intent);
                        // Called right after startActivity so these slide animations apply to this
                        // transition.
                        getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                }
            }
        });

        // This listener opens registration, but updateUserState below replaces it for types "0",
        // "1" and "2"; only another type keeps it.
        Button button = (Button) rootView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RegisterActivity.class);
                intent.putExtra("param", (Serializable) null);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });

        TextView textViewLogin = (TextView) rootView.findViewById(R.id.login);
        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.putExtra("param", (Serializable) null);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });

        // 退出按钮
        RelativeLayout titleLayout = (RelativeLayout) rootView.findViewById(R.id.title_layout);
        // The logout label is built in code and added to the title bar; it must exist before
        // updateUserState runs, because that method sets its visibility.
        logoutButton = new TextView(this.getActivity());
        logoutButton.setText("退出");
        logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
        logoutButton.setTextSize(AppUtils.sp2px(getActivity(), 6));
        // Wrap-content size, 15dp right margin, vertically centred against the right edge of the
        // title bar.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,0);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.rightMargin = AppUtils.dp2px(this.getActivity(), 15);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoutButton.setLayoutParams(params);
        titleLayout.addView(logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener runs on confirm, the second on cancel.
                DialogUtil.showConfirmDialog(getActivity(), "提示信息", "您确定要退出吗？", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the five stored user keys so later reads fall back to their
                        // defaults: type "0" and an empty mobile.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                        editor.remove("com.beltetix.app.exercise.activity.User_mobile");
                        editor.remove("com.beltetix.app.exercise.activity.User_type");
                        editor.remove("com.beltetix.app.exercise.activity.User_id");
                        editor.remove("com.beltetix.app.exercise.activity.User_isexpire");
                        editor.remove("com.beltetix.app.exercise.activity.User_vipvalidtime");
                        // commit writes synchronously, so the refresh on the next lines already
                        // reads the cleared values.
                        editor.commit();
                        // Also reloads userType, so a later click on the password row is ignored.
                        updateUserState();
                        ((PersonalCenterAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });


        // Fills the header for the first time; it depends on rootView and logoutButton already
        // being set above.
        updateUserState();


        //如果是免费版  隐藏该布局
        if(HomePageActivity.isFree==1){

            // Hidden when HomePageActivity.isFree is 1, the same condition under which the adapter
            // drops its third row.
            LinearLayout remarkLayout = (LinearLayout) rootView.findViewById(R.id.remaklinearLayout);
            remarkLayout.setVisibility(View.GONE);

        }



        return rootView;
    }

    /**
     * Reloads the type from preferences, sets header text, avatar, expiry line, button and
     * login/logout visibility for the three cases, then rebinds the main button. For example,
     * after logout the type reads "0", so the unregistered layout is shown and the button opens
     * registration.
     */
    private void updateUserState() {
        SharedPreferences sp = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        userType = sp.getString("com.beltetix.app.exercise.activity.User_type", "0");
        String userMobile = sp.getString("com.beltetix.app.exercise.activity.User_mobile", "");
        // 刷新个人中心
        TextView textViewPersonalType = (TextView) rootView.findViewById(R.id.personal_type);
        ImageView imageViewPerson = (ImageView) rootView.findViewById(R.id.personal);
        Button button = (Button) rootView.findViewById(R.id.button);
        TextView textViewLogin = (TextView) rootView.findViewById(R.id.login);
        TextView expireTextView = (TextView) rootView.findViewById(R.id.expire_text);

        // Registered user: the button reads as authorization but is hidden when isFree is 1, and
        // the expiry line is cleared.
        if ("1".equals(userType)) {
            textViewPersonalType.setText("注册用户");
            imageViewPerson.setImageResource(R.drawable.person);
            button.setVisibility(View.VISIBLE);
            button.setText("授权");
            textViewLogin.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            if(HomePageActivity.isFree==1){
                button.setVisibility(View.GONE);
            }
            expireTextView.setText("");
        } else if ("2".equals(userType)) {
            // The expiry line is DateUtil.getString of the stored valid-time followed by a suffix;
            // a missing key passes an empty string.
            String vipexpire = sp.getString("com.beltetix.app.exercise.activity.User_vipvalidtime", "");
            textViewPersonalType.setText("VIP用户");
            expireTextView.setText(DateUtil.getString(vipexpire) + " 过期");
            imageViewPerson.setImageResource(R.drawable.person_vip);
            button.setVisibility(View.VISIBLE);
            button.setText("授权");
            textViewLogin.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            // Unregistered or unknown type: the button leads to registration, the login link is
            // shown and the logout label hidden.
            textViewPersonalType.setText("未注册");
            imageViewPerson.setImageResource(R.drawable.person);
            button.setVisibility(View.VISIBLE);
            button.setText("注册");
            textViewLogin.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            expireTextView.setText("");
        }
        // Rebinding here replaces the listener set in onCreateView, so the target follows the
        // current type: registration for "0", product pricing for "1" or "2". A type outside these
        // keeps its previous listener.
        if ("0".equals(userType)) {
            Button registerButton = (Button) rootView.findViewById(R.id.button);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), RegisterActivity.class);
                    intent.putExtra("param", (Serializable) null);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            });
        } else if ("1".equals(userType) || "2".equals(userType)) {
            Button registerButton = (Button) rootView.findViewById(R.id.button);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ProductPriceActivity.class);
                    intent.putExtra("param", (Serializable) null);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreateView, since the header was already filled
        // there.
        if (paused) {
            paused = false;
            updateUserState();
            ((PersonalCenterAdapter) listView.getAdapter()).notifyDataSetChanged();
            // Reads the type once more; updateUserState has already stored this same value.
            userType = this.getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("com.beltetix.app.exercise.activity.User_type", "0");
        }

    }

    /**
     * Rows are fixed by position: 0 is the phone number, 1 is change password and 2 is
     * authorization status.
     */
    private class PersonalCenterAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PersonalCenterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            //如果是免费版  隐藏授权状态选项
            if(HomePageActivity.isFree==1){
                // With isFree equal to 1 only rows 0 and 1 exist, so the authorization row is
                // never built.
                return 2;
            }
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Preferences are read for every row, so each redraw shows the latest stored user.
            SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            String userType = sp.getString("com.beltetix.app.exercise.activity.User_type", "0");
            View view = null;
            if (convertView == null) {
                // A new row is inflated only when no recycled view is passed in; reused rows have
                // every field reset below.
                view = inflater.inflate(R.layout.fragment_personal_center_list_item, null);
            } else {
                view = convertView;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.image_icon);
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            TextView itemValue = (TextView)view.findViewById(R.id.item_value);
            ImageView imageViewArrow = (ImageView) view.findViewById(R.id.arrow);
            if (position == 0) {
                imageView.setImageResource(R.drawable.mobel);
                itemName.setText("手机号");
                String mobile = sp.getString("com.beltetix.app.exercise.activity.User_mobile", "");

                // The number is shown only for types "1" and "2"; other types see an empty value
                // even if a mobile is still stored.
                if ("1".equals(userType) || "2".equals(userType)) {
                    itemValue.setText(mobile);
                } else {
                    itemValue.setText("");
                }
                imageViewArrow.setVisibility(View.INVISIBLE);
            } else if (1 == position) {
                imageView.setImageResource(R.drawable.key);
                itemName.setText("修改密码");
                itemValue.setText("");
                // The arrow appears only on this row, the one onItemClick acts on.
                imageViewArrow.setVisibility(View.VISIBLE);
            } else if (2 == position) {
                imageView.setImageResource(R.drawable.money);
                itemName.setText("授权状态");
                // Only type "2" counts as authorized; type "1" shows as not authorized.
                if ("2".equals(userType)) {
                    itemValue.setText("已授权");
                } else {
                    itemValue.setText("未授权");

                }
                imageViewArrow.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }
}
