/*
 * Shows the purchasable authorization items loaded from the "product_price_list" operation, lets
 * the user pick one, shows its price and hands the chosen row to VIPActivity. onCreate loads the
 * items once before building the views. The list's item click stores the tapped row in
 * selectedItem and updates moneyView. The grant button then reads selectedItem, so nothing is
 * passed on until a row has been tapped. ProductAdapter draws each row map's "product_name",
 * "remark" and "money" values.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.kmf.android.data.bean.DaoResult;
import com.beltetix.kmf.android.data.context.DataContext;

import info.ishared.qyrlzys3.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ProductPriceActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private TextView titleView;
    private ImageView backButton;
    private static AppCompatActivity activity;
    /**
     * Row maps returned by DataContext; the adapter and the click listener share this same list,
     * so a ListView position indexes straight into it.
     */
    private List<Map> items;
    ListView listView;
    /**
     * Null until the first row tap; afterwards it holds the last tapped row.
     */
    private Map selectedItem;
    private TextView moneyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_price);
        activity = this;
        DaoResult result = DataContext.getContext().doBexById("product_price_list", "");

        // A flag below 1 shows a dialog, but execution continues and items is still taken from the
        // result.
        if (result.getFlag() < 1) {
            DialogUtil.showDialog(this, "", "product_price_list查询错误");
        }
        this.items = result.getItems();

        // title
        this.titleView = findViewById(R.id.title_text);
        this.titleView.setText("授权");

        this.backButton = findViewById(R.id.left_btn);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductPriceActivity.this.finish();
                ProductPriceActivity.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        this.moneyView = (TextView) findViewById(R.id.moneyTextView);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ProductAdapter(this, this.items));
        // Single-choice mode lets the list mark the tapped row as checked, matching the one row
        // kept in selectedItem.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = items.get(position);
                // "money" is cast to String, so the map must hold it as text; e.g. "98" is shown
                // as "支付金额：¥98".
                moneyView.setText("支付金额：¥" + (String) (selectedItem.get("money")));
            }
        });

        Button grantButton = (Button) findViewById(R.id.button);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grant button is blocked with a prompt until a row has been chosen.
                if (selectedItem == null) {
                    DialogUtil.showDialog(ProductPriceActivity.activity, "提示信息", "请先选择授权的项目");
                } else {
                    Intent intent = new Intent(ProductPriceActivity.activity, VIPActivity.class);
                    // The row map travels as a Serializable extra under "param"; its runtime class
                    // must implement Serializable, or the cast throws ClassCastException.
                    intent.putExtra("param", (Serializable) selectedItem);
                    ProductPriceActivity.this.startActivity(intent);
                    // leftin/leftout is the forward-navigation animation, the counterpart of the
                    // right_in/right_out pair used when closing.
                    ProductPriceActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // 不再持有已销毁的界面
    @Override
    protected void onDestroy() {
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

    /**
     * A static nested class, so it holds no reference to the activity. It keeps the list it was
     * given and uses the position as the item id.
     */
    private static class ProductAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List items;

        public ProductAdapter(Context context, List items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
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
            // Inflates a new row only when the ListView supplies no recycled view. Every text
            // field is set below on each call, so a reused row does not keep the previous row's
            // text.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.activity_product_price_list_item, null);
            }

            Map data = (Map) items.get(position);

            TextView itemName = convertView.findViewById(R.id.item_name);
            itemName.setText((String) data.get("product_name"));
            TextView remarkName = convertView.findViewById(R.id.remark_name);
            remarkName.setText((String) data.get("remark"));

            TextView itemValue = convertView.findViewById(R.id.item_value);
            // e.g. money "25" becomes "¥25"; a missing key gives "¥null", because string
            // concatenation turns null into "null".
            String itemValueText = "¥" + (String) data.get("money");
            itemValue.setText(itemValueText);
            return convertView;
        }
    }
}
