/*
 * Shows the "more" page: a title, a hidden left button, and a list whose MoreListAdapter labels
 * each row purely by its position. The click listener branches on the same position numbers to
 * open the about or pricing page, share the app through a chooser, check for a new version, upload
 * or restore favorites through FavoriteSync after a confirmation dialog, or start a question-bank
 * update through AppUtils. The number of rows comes from the static HomePageActivity.isFree flag,
 * so that flag decides which entries can be tapped. Position numbers in getView and onItemClick
 * have to stay in step, or a label would trigger another row's action.
 */
package com.beltetix.app.exercise.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.app.exercise.util.FavoriteSync;
import com.beltetix.app.exercise.util.AppUtils;
import com.beltetix.app.exercise.activity.AboutActivity;
import com.beltetix.app.exercise.activity.HomePageActivity;
import com.beltetix.app.exercise.activity.ProductPriceActivity;
import com.beltetix.app.exercise.activity.UpdateDialog;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MoreFragment extends Fragment {

    /**
     * Root of the inflated layout, assigned on each onCreateView.
     */
    public View rootView;

    /**
     * Cached when the view is created and used later by the click handlers and the dialog
     * callbacks.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_more, container, false);
        activity = getActivity();
        TextView tv = (TextView) rootView.findViewById(R.id.title_text);
        tv.setText("更多");
        ImageView iv = (ImageView) rootView.findViewById(R.id.left_btn);
        iv.setVisibility(View.INVISIBLE);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        MoreListAdapter listAdapter = new MoreListAdapter(this.getContext());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the labels in getView: 0 about, 1 share, 2 second share, 3
                // authorization, 4 question-bank update, 5 version check, 6 upload, 7 restore.
                if (position == 0) {

                    Intent intent = new Intent(MoreFragment.this.getContext(), AboutActivity.class);
                    Serializable param = null;
                    // AboutActivity receives a "param" extra whose value is null.
                    intent.putExtra("param", param);
                    startActivity(intent);
                    MoreFragment.this.getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);

                } else if (position == 3) {
                    // Both user types "1" and "2" open the pricing page; any other value,
                    // including the "" default for a user who has never logged in, shows a login
                    // prompt and stops there.
                    SharedPreferences sp = getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE);
                    String user_type = sp.getString("com.beltetix.app.exercise.activity.User_type", "");
                    if ("2".equals(user_type)) {
                        Intent intent = new Intent(MoreFragment.this.getContext(), ProductPriceActivity.class);
                        Serializable param = null;
                        intent.putExtra("param", param);
                        startActivity(intent);
                        MoreFragment.this.getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    } else if ("1".equals(user_type)) {
                        Intent intent = new Intent(MoreFragment.this.getContext(), ProductPriceActivity.class);
                        Serializable param = null;
                        intent.putExtra("param", param);
                        startActivity(intent);
                        MoreFragment.this.getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    } else {
                        DialogUtil.showDialog(getActivity(), "提示", "请先在个人中心登录");
                        return;
                    }
                }else
                if (position == 1) {
                    // The share link is the update_address of the first recharge_product_list row;
                    // if the flag is not exactly 1, the tap does nothing at all.
                    DaoResult result = DataContext.getContext().doBexById("recharge_product_list", new HashMap());
                    if (result.getFlag() == 1L) {
                        Map map = result.getItems().get(0);
                        String aptupdateurl = (String) map.get("update_address");
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                        intent.putExtra(Intent.EXTRA_TEXT, "我正在使用这个人力资源三级题库软件,觉得真不错,推荐给你哦~ 地址:"
                                + aptupdateurl);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "share"));
                    }
                } else
                if (position == 2) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                    intent.putExtra(Intent.EXTRA_TEXT, "我正在使用这个人力资源三级题库软件,觉得真不错,推荐给你哦~ 地址:https://itunes.apple.com/cn/app/id930428481?mt=8");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, "share"));
                } else
                if (position == 13) {
                    AppUtils.openUrlWithChooser(activity, "http://203.0.113.10:9090/qs/qb/qsb.apk");
                } else
                if (position == 5) {
                    // Reads the same recharge_product_list row as the share entry, but here uses
                    // its version fields.
                    DaoResult result = DataContext.getContext().doBexById("recharge_product_list", new HashMap());
                    if (result.getFlag() == 1L) {
                        Map map = result.getItems().get(0);
                        String aptupdateurl = (String) map.get("update_address");

                        // versioncode is stored as a string and must parse as an integer. A
                        // release of 12 against an installed 10 opens the update dialog; 10
                        // against 10 shows the up-to-date toast.
                        int releaseversion = Integer.parseInt((String) map.get("versioncode"));
                        int nowversion = AppUtils.getVersionCode(activity);
                        if (releaseversion > nowversion) {
                            String versionname = (String) map.get("versionname");
                            String remark = (String) map.get("update_remark");
                            // Turns literal backslash-n sequences in the stored remark into real
                            // line breaks for the dialog text.
                            remark = remark.replace("\\n", "\n");
                            UpdateDialog.showIfNewer(nowversion, releaseversion, versionname, remark, aptupdateurl, activity);
                        } else {
                            Toast.makeText(getActivity(), "您使用的已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else
                if (position == 6) {
                    // Only the positive button uploads; the message warns that the upload
                    // overwrites the cloud record. The negative button just closes the dialog.
                    DialogUtil.showConfirmDialog(activity, "提示信息", "您确定要操作吗？此功能要覆盖云端记录。", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FavoriteSync.uploadFavorites(activity);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else
                if (position == 7) {
                    // Mirror of the upload entry: confirming restores favorites and overwrites the
                    // local record.
                    DialogUtil.showConfirmDialog(activity, "提示信息", "您确定要操作吗？此功能要覆盖本机记录。", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FavoriteSync.restoreFavorites(activity);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else
                if (position == 4) {
                    // Passes the database update details held in HomePageActivity's static fields,
                    // plus a final 1. The cast requires the hosting activity to be an
                    // AppCompatActivity.
                    AppUtils.checkDbUpdate((AppCompatActivity) activity,HomePageActivity.dbDate,HomePageActivity.dbRemark,HomePageActivity.dbUpdateType,HomePageActivity.dbUrl,HomePageActivity.dbObjectId,1);
                }
            }
        });

        return rootView;

    }

    /**
     * Set in onCreateView and left with package access.
     */
    ListView listView;

    /**
     * Supplies no data of its own: getItem returns an empty string, so each row is defined only by
     * its position.
     */
    private class MoreListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MoreListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // When isFree is 1 only positions 0 to 2 (about and the two share entries) exist;
            // otherwise rows 0 to 7 all show.
            if (HomePageActivity.isFree == 1) {
                return 3;
            } else {
                if (HomePageActivity.versionCode == 0)
                    return 8;
                else
                    return 8;
            }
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
            // Views are reused here, unlike in the home grid. This is workable because every
            // position from 0 to 7 resets both the icon and the label.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.more_list_item, null);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.image_icon);
            TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
            TextView itemValue = (TextView) convertView.findViewById(R.id.item_value);
            if (position == 0) {
                iv.setImageResource(R.drawable.about);
                itemName.setText("关于");
            } else if (3 == position) {
                iv.setImageResource(R.drawable.money);
                itemName.setText("授权");
            } else if (1 == position) {
                iv.setImageResource(R.drawable.share);
                itemName.setText("分享");
            } else if (2 == position) {
                iv.setImageResource(R.drawable.share);
                itemName.setText("苹果版本分享");
            } else if (4 == position) {
                iv.setImageResource(R.drawable.updatedb);
                itemName.setText("题库更新");
            } else if (5 == position) {
                iv.setImageResource(R.drawable.update);
                itemName.setText("检查新版本");
            } else if (6 == position) {
                iv.setImageResource(R.drawable.uploadyun);
                itemName.setText("同步用户数据到云端");
            } else if (7 == position) {
                iv.setImageResource(R.drawable.downloadyun);
                itemName.setText("恢复用户数据到本机");
            }


            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
