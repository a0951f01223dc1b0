/*
 * Handles incoming Firebase messages: posts a system notification from the "title" and "body" data
 * fields, then records the message in infoList.json, which ManualActivity reads for its unread
 * badge. Below Android O the notification is built with NotificationCompat; from O upward it is
 * built with Notification.Builder on the "channel_5" channel. The stored list keeps at most ten
 * entries, newest first, each marked "notRead" and tagged with the locale language at the time it
 * was received.
 */
package com.fenmeno.cateyesync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent in = new Intent(this,MainActivity.class);
        in.putExtra("hoge","fuga");
        // CLEAR_TOP brings an existing MainActivity to the front and closes any activities above
        // it; EXCLUDE_FROM_RECENTS keeps the launched task out of the recent-apps list.
        in.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent intent = PendingIntent.getActivity( this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT /** フラグ */
                |PendingIntent.FLAG_ONE_SHOT); /** インテント */

        NotificationCompat.Builder builder;
        // Each branch posts under a fixed notification ID (0 below O, 2 from O upward), so a new
        // message replaces the previous notification instead of adding another.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            builder=new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.appicon_notification)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("body"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("body")));
            builder.setContentIntent(intent);
            mgr.notify(0,builder.build());
        }else {
            NotificationManager mngr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every message; creating an existing channel ID again does
            // not duplicate it.
            NotificationChannel channel = new NotificationChannel("channel_5", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.setBigContentTitle(remoteMessage.getData().get("title"));
            bigTextStyle.bigText(remoteMessage.getData().get("body"));
            mngr.createNotificationChannel(channel);
            Notification noti = new Notification.Builder(this, "channel_5")
                    .setSmallIcon(R.drawable.appicon_notification)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("body"))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setStyle(bigTextStyle)
                    .build();
            mngr.notify(2, noti);
        }
        // Only messages that carry a data payload are stored; the notification above is posted
        // either way.
        if(remoteMessage.getData().size() > 0) {
            buldInfoList(remoteMessage);
        }
    }

    /**
     * Reads the whole stored list, inserts the new message at the front, caps the list at ten
     * entries and rewrites the file.
     */
    private void buldInfoList(RemoteMessage remoteMessage){

        // json読み込み
        FileInputStream fis = null;
        Gson gson = new Gson();

        InfoList infoList;
        try {
            // On the first message there is no file yet, so FileNotFoundException leads to the
            // catch branch, which starts an empty list.
            fis = openFileInput("infoList.json");
            if (fis != null) {
                // 保存された内容を文字列にする。
                StringBuilder buffer = new StringBuilder();

                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                    String line;
                    while ((line = br.readLine()) != null) {
                        buffer.append(line);
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                infoList = gson.fromJson(buffer.toString(), InfoList.class);
                // An empty file parses to null and is replaced with a new InfoList.
                if (infoList == null) infoList = new InfoList();
            }else{

                // 読み込めなかった場合は新規作成
                infoList = new InfoList();
                List<Information> informations = new ArrayList<>();
                infoList.setInformations(informations);
            }
        } catch (FileNotFoundException e) {
            // 読み込めなかった場合は新規作成
            infoList = new InfoList();
            List<Information> informations = new ArrayList<>();
            infoList.setInformations(informations);
        }

        // json生成
        List<Information> informations = infoList.getInformations();

        String title = remoteMessage.getData().get("title");
        String text = remoteMessage.getData().get("body");

        Information information = new Information();
        information.setTitle(title);
        information.setText(text);
        information.setStatus("notRead");
        // Stores the current locale language; ManualActivity counts only entries whose language
        // matches the locale at the time it reads them.
        information.setLaugage(Locale.getDefault().getLanguage());
        // With exactly ten entries, the oldest at index 9 is dropped first, so the size check
        // below passes and the new entry goes to index 0, e.g. 10 entries become 9 and then 10
        // again.
        if (informations.size() == 10){
            informations.remove(9);
        }
        if (informations.size() <= 9){
            informations.add(0, information);
            infoList.setInformations(informations);
        }

        // 書き込み
        String json = gson.toJson(infoList);

        // json保存
        try {
            // MODE_PRIVATE replaces the previous file contents with the full serialized list;
            // write errors are caught and ignored.
            FileOutputStream fos = openFileOutput("infoList.json", MODE_PRIVATE);
            fos.write(json.getBytes());

            fos.close();
        } catch (IOException e) {
        }
    }
}
