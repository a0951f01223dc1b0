/*
 * Adapts a string array of FAQ questions to a ListView, with one inflated text row per entry. It
 * also offers two static helpers: one fixes the list height and one converts dp to pixels.
 */
package com.fenmeno.cateyesync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class FaqAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater layoutInflater;
    private String[] faqList;

    public FaqAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must be called before the list asks for rows, because getCount reads the array's length.
     */
    public void setFaqList(String[] faqList) {
        this.faqList = faqList;
    }

    @Override
    public int getCount() {
        return faqList.length;
    }

    @Override
    public Object getItem(int position) {
        return faqList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated with the parent so it gets layout params, but it is not attached,
        // because the ListView adds the row itself.
        View view = layoutInflater.inflate(R.layout.listview_faq, parent, false);
        TextView textFaq = (TextView)view.findViewById(R.id.textFaq);
        textFaq.setText(faqList[position]);

        return view;
    }
    public static void setListViewHeight(ListView listView, int height) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // when adapter is null
            return;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = height;

        listView.setLayoutParams(params);

    }

    public static int convertDpToPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 2 dp at density
        // 1.75 is 3.5, and adding 0.5 gives 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
