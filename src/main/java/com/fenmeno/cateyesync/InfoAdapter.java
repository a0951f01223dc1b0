/*
 * Adapts a list of Information objects, given through setInformations, to list rows that show each
 * title and highlight entries not yet read. It also has two static helpers: one converts dp to px,
 * and one fixes a ListView's height. setInformations must be called before the list asks for rows,
 * because getCount and getItem use the list directly.
 */
package com.fenmeno.cateyesync;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class InfoAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;
    private ArrayList<Information> informations;
    Context context;

    public InfoAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return informations.size();
    }

    @Override
    public Object getItem(int position) {
        return informations.get(position);
    }

    @Override
    public long getItemId(int position ) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {

        // レイアウトを取得する
        View view = layoutInflater.inflate(R.layout.listview_info, parent, false);

        RelativeLayout information = (RelativeLayout)view.findViewById(R.id.infoLabel);
        TextView textInfo = (TextView)view.findViewById(R.id.textInfo);

        Information item = (Information)getItem(position);
        textInfo.setText(item.getTitle());

        // Any status other than exactly "read", including null and "notRead", gets the highlight
        // color and bold title.
        if (item.getStatus() == null || !item.getStatus().equals("read")) {
            information.setBackgroundColor(0xFF00FF00);
            textInfo.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return view;
    }

    public ArrayList<Information> getInformations() {
        return informations;
    }

    public void setInformations(ArrayList<Information> informations) {
        this.informations = informations;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For 130 dp at density 2.625:
     * 341.25 + 0.5 = 341.75, giving 341.
     */
    public static int convertDpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5);
        return px;
    }

    /**
     * Sets the height in pixels. It does nothing if no adapter is set yet, so callers set the
     * adapter first.
     */
    public static void setListViewHeight(ListView listView, int height) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }
}
