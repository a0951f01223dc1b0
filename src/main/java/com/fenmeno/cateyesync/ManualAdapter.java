/*
 * List adapter that binds two parallel string arrays, manual text and link text, to rows inflated
 * from listview_manual. It also provides static helpers that force a ListView's height and convert
 * dp to pixels. Call both setters before attaching the adapter, because getCount and getView read
 * the arrays directly.
 */
package com.fenmeno.cateyesync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ManualAdapter extends BaseAdapter {

    Context context;
    private LayoutInflater layoutInflater;
    private String[] manualList, manualLinkList;

    // コンストラクタ
    // ここではアクティビティのコンテキストを引数として受け取っています
    public ManualAdapter(Context context) {
        this.context = context;
        // 今回は簡単のためにlayoutInflaterを生成しておきます。
        this.layoutInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setManualList(String[] data) {
        this.manualList = data;
    }

    public void setManualinkList(String[] dataLink) {
        this.manualLinkList = dataLink;
    }

    @Override
    public int getCount() {
        // The row count comes from the manual array alone; getView indexes the link array at the
        // same position.
        return manualList.length;
    }

    @Override
    public Object getItem(int position) {
        return manualList[position];
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and the recycled convertView is not reused.
        convertView = layoutInflater.inflate(R.layout.listview_manual, parent, false);
        TextView textView = ((TextView) convertView.findViewById(R.id.textManual));
        TextView textViewLink = ((TextView) convertView.findViewById(R.id.textManualLink));

        textView.setText(manualList[position]);
        textViewLink.setText(manualLinkList[position]);

        return convertView;
    }

    public static void setListViewHeight(ListView listView, int heightDp) {

        // The height is applied only once an adapter is attached; ManualActivity calls setAdapter
        // before calling this.
        if (listView.getAdapter() == null) {
            return;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The value is assigned directly as a pixel height; ManualActivity passes an amount
        // already converted to pixels.
        params.height = heightDp ;
        listView.setLayoutParams(params);
    }

    /**
     * DpをPixelに変換する
     *
     * @param context コンテキスト
     * @param dp DP値
     */
    public static  int  convertDpToPx (Context context,  int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 130 dp at density 2.625
        // is 341.25, plus 0.5 gives 341.75, which becomes 341.
        return ( int ) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
