/*
 * List adapter that shows scanned SmartLight devices as rows labelled "SYNC " plus a name chosen
 * by device type, marking devices that are already in Common's pairingList. Tapping a row's add
 * area for an unpaired device opens a dialog, asks Common to advertise a pairing request, and lets
 * the user cancel it. After 60 seconds advertising stops and the dialog closes, unless
 * Common.dialog now refers to a different dialog. Call setResultList before attaching the adapter.
 */
package com.fenmeno.cateyesync;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmeno.cateyesync.myEnum.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {

    Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<SmartLight> resultList;
    private Common common;

    /**
     * Holds the most recently inflated row for each position; it is refilled on every getView
     * call.
     */
    private Map<Integer, View> positionView = new HashMap<>();

    // コンストラクタ
    // ここではアクティビティのコンテキストを引数として受け取っています
    public SearchResultAdapter(Context context) {
        this.context = context;
        // 今回は簡単のためにlayoutInflaterを生成しておきます。
        this.layoutInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setResultList(ArrayList<SmartLight> data) {
        this.resultList = data;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Object getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so the click listeners and the dialog layout
        // below belong to this row only.
        convertView = layoutInflater.inflate(R.layout.listview_result, parent, false);
        final SmartLight smartLight = resultList.get(position);
        final DeviceType deviceType = smartLight.getDeviceType();

        String deviceName = null;
        // HL, SL and TL map to fixed display names; any other type gives the label "SYNC " with no
        // name.
        switch (deviceType){
            case HL:
                deviceName = "CORE";
                break;
            case SL:
                deviceName = "WEARABLE";
                break;
            case TL:
                deviceName = "KINETIC";
                break;
            default:
                deviceName = "";
                break;
        }
        final String sync = deviceName;
        String label = "SYNC "+deviceName;
        ((TextView) convertView.findViewById(R.id.label)).setText(label);

        // ペアリング済み？
        this.common = (Common) context.getApplicationContext();
        // A device counts as paired when its device id appears in pairingList; the add label is
        // then replaced with a single mark character.
        if(isPairedInThisTurn(smartLight, this.common.pairingList))((TextView) convertView.findViewById(R.id.add)).setText(Character.toString((char) 0x2713));

        // The dialog content is inflated once per row and reused for every tap on that row's add
        // area.
        final View layout = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_dialog1,(ViewGroup) convertView.findViewById(R.id.layout_root));
        convertView.findViewById(R.id.add_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // ペアリング済み？
                if(isPairedInThisTurn(smartLight, common.pairingList)) return;

                // A view can have only one parent, so the reused layout is detached from the
                // previous dialog before it is set on a new one.
                ViewGroup parent = (ViewGroup) layout.getParent();
                if (parent != null) {
                    parent.removeView(layout);
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setView(layout)
                        .show();
                // A transparent window background lets the custom layout's own shape show instead
                // of the default dialog frame.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ((TextView)layout.findViewById(R.id.title)).setText(context.getString(R.string.zh_only_1)+"SYNC "+sync+" "+context.getString(R.string.sync_core_paring));
                layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling advertises a pairing cancel for this device through Common
                        // before closing the dialog.
                        common.advertiseParingCancel(smartLight);
                        alertDialog.dismiss();
                    }
                });

                // The dialog is passed to Common; the timeout below compares common.dialog with
                // this dialog so that a newer request can take over.
                common.advertiseParingRequest(smartLight, alertDialog, view);

                // 1分後APP App Advertise停止, unless a later pairing request has taken over since
                new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // If another pairing request has replaced common.dialog, this older
                            // timer does nothing and leaves the newer advertisement running.
                            if (common.dialog != alertDialog) return;
                            common.stopAdvertise();
                            alertDialog.dismiss();
                        }
                    },60000);
                // 60秒
            }
        });
        positionView.put(position, convertView);

        return convertView;
    }

    /**
     * Splits the first eight characters of lotNo into four two-character pieces, weights their
     * parsed values by 1, 64, 4096 and 262144 in order, and returns the sum as uppercase hex.
     * lotNo must be at least eight characters long.
     */
    private String getDeviceIdForDebug(String lotNo){

        String id0 = lotNo.substring(0,2);
        String id1 = lotNo.substring(2,4);
        String id2 = lotNo.substring(4,6);
        String id3 = lotNo.substring(6,8);

        int id = SmartLight.hexStringToInt16(id0)+SmartLight.hexStringToInt16(id1)*64+SmartLight.hexStringToInt16(id2)*64*64+SmartLight.hexStringToInt16(id3)*64*64*64;

        return Integer.toHexString(id).toUpperCase();
    }

    /**
     * パリングリストに存在するか
     */
    private boolean isPairedInThisTurn(SmartLight smartLight, ArrayList<SmartLight> pairingList){

        // A null pairing list means nothing has been paired in this round; matching uses the
        // device id alone.
        if(pairingList == null) return false;

        for(SmartLight pairing: pairingList){
            if(smartLight.getDeviceId().equals(pairing.getDeviceId())){
                return true;
            }
        }

        return false;
    }
}
