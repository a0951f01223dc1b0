package com.fenmeno.cateyesync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads params[0] and stores the body under params[1] in app-private storage, logging in with
 * user params[2] and password params[3] when given. Returns true only on HTTP 200 after the full
 * copy.
 */
public class HttpGetTask extends AsyncTask<String, String, Boolean> {

    private Context mContext;

    HttpGetTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        URL urlObj;
        String saveFileName;
        HttpURLConnection conn = null;
        InputStream is = null;
        DataInputStream dis = null;
        FileOutputStream fos = null;
        DataOutputStream txtOutput = null;

        try {
            urlObj = new URL(params[0]);
            saveFileName = params[1];

            conn = (HttpURLConnection)urlObj.openConnection();
            if (params.length > 3) {
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((params[2] + ":" + params[3]).getBytes(), Base64.NO_WRAP));
            }

            conn.connect();

            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();
                dis = new DataInputStream(is);

                // The file is opened only after a 200 response, and the body goes to a ".part" file
                // that replaces the previous copy only once whole, so any other response or a
                // broken copy leaves the previous copy in place.
                fos = mContext.openFileOutput (saveFileName + ".part", Context.MODE_PRIVATE);
                txtOutput = new DataOutputStream(fos);

                byte[] buffer = new byte[4096];

                // read() returns -1 at end of stream. A read may return fewer than 4096 bytes, so
                // only readCount bytes are written.
                while (true) {
                    int readCount = dis.read(buffer);
                    if (readCount == -1) break;
                    txtOutput.write(buffer, 0, readCount);
                }

                dis.close();
                fos.close();
                dis.close();
                is.close();

                return mContext.getFileStreamPath(saveFileName + ".part").renameTo(mContext.getFileStreamPath(saveFileName));

            } else {
                return false;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including early returns and exceptions, and closes what a broken
            // copy left open.
            try {
                if (fos != null) fos.close();
                if (dis != null) dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
        }
    }
}
