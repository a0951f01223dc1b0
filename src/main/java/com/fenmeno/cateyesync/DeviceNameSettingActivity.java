/*
 * Shows an editable name for one light, chosen by list position, and lets the user save that name
 * or delete the device. The position and the current name arrive as intent extras. The position
 * indexes the shared device list held by the application object, and it is also stored there so
 * the back button can pass it on. The name is saved only when the back button is tapped: it is
 * written to the "DataSave" preferences under a key built from the light's channel, and then the
 * device settings screen opens. The delete button opens a confirm dialog at the bottom of the
 * screen, which asks the application object to delete the device.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

public class DeviceNameSettingActivity extends Activity {



    private Common common;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_name_setting);
        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();
        Intent intent = getIntent();
        // A missing "position" extra gives 0, the first light. The value must be a valid index
        // into common.bleList, or the get call below throws.
        int devicePosition = intent.getIntExtra("position",0);
        String deviceName = intent.getStringExtra("name_edit")+"";
        common.index = devicePosition;
        SmartLight targetSmartLight = common.bleList.get(devicePosition);
        EditText nameEdit = (EditText)findViewById(R.id.name_edit);
        nameEdit.setText(deviceName);
        ((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener(){ //戻るボタンタップ
            @Override
            public void onClick(View v){
                SharedPreferences prefs = getSharedPreferences("DataSave", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                SpannableStringBuilder text = (SpannableStringBuilder) nameEdit.getText();
                // Masking the channel with 7 keeps its low three bits, so keys run from
                // "device_name_0" to "device_name_7". For example, channel 13 gives 13 & 7 = 5 and
                // the key "device_name_5". EmergencyJobService reads this same key when it builds
                // its SMS text.
                editor.putString("device_name_" + (targetSmartLight.getDeviceChannel() & 7), text.toString());
                editor.apply();
                Intent intent2 = new Intent(DeviceNameSettingActivity.this, DeviceSettingActivity.class);
                intent2.putExtra("position",common.index);
                startActivity(intent2);
            }
        });

        ((ImageButton) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener(){ //削除ボタンタップ
            @Override
            public void onClick(View v){
                final Context context = v.getContext();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View localView = inflater.inflate(R.layout.custom_dialog4,(ViewGroup)v.findViewById(R.id.layout_root));
                final AlertDialog deleteDialog = new AlertDialog.Builder(context).setView(localView).create();
                deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                localView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the dialog is dismissed after the delete call; this screen itself
                        // stays open.
                        common.deleteDevice(targetSmartLight);
                        deleteDialog.dismiss();
                    }
                });
                localView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
                // The gravity is set on the window attributes before show(), so the dialog opens
                // at the bottom of the screen.
                deleteDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM; //ダイアログ位置
                deleteDialog.show();

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopping the service here and starting it in onPause keeps it off only while this screen
        // is in front.
        common.stopAlerm1Service();
    }

    @Override
    public void onPause() {
        super.onPause();
        common.startAlerm1Service();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopCheckDeviceOffService();
    }


}
