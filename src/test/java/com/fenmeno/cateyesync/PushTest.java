/*
 * Tests, under Robolectric, that a token refresh through MyFirebaseInstanceIDService saves the
 * token, language and endpoint ARN in the "DataStore" preferences and subscribes that endpoint in
 * the in-memory SNS server to TOPIC plus the language code. The tests share state: the static SNS
 * server and the Firebase instance id are cleared before each test, and the default Locale is put
 * back after it. A language change runs through MainActivity's background work before a second
 * refresh.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.Locale;

/** Push registration: a new token becomes an enabled SNS endpoint on the device language's topic. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The language code is appended to this prefix, so English gives TOPIC + "en".
     */
    static final String TOPIC = "arn:aws:sns:us-west-2:YOUR_ACCOUNT_ID:nwl_android_";
    /**
     * JUnit builds a new instance for each test, so this holds the locale from before that test
     * changed it.
     */
    final Locale locale = Locale.getDefault();
    final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", Context.MODE_PRIVATE);

    @Before
    public void freshServer() throws Exception {
        // An emptied server means no endpoint left by an earlier test can match the new token.
        AmazonSNSClient.reset();
        FirebaseInstanceId.getInstance().deleteInstanceId();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** The push host announces a new token. */
    static void tokenRefresh() {
        // Drives the service's create and start callbacks as the system would when the token
        // changes.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
    }

    @Test
    public void newTokenRegistersAnEndpointOnTheLanguageTopic() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        tokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        String arn = store.getString("EndpointArn", null);
        assertEquals(token, store.getString("DeviceToken", null));
        assertEquals("en", store.getString("SnsLanguage", null));
        assertEquals(token, AmazonSNSClient.getEndpointAttributes(arn).get("Token"));
        assertEquals("true", AmazonSNSClient.getEndpointAttributes(arn).get("Enabled"));
        // Exactly one endpoint, the stored one, is on the English topic.
        assertEquals(Collections.singletonList(arn), AmazonSNSClient.getSubscribedEndpoints(TOPIC + "en"));

        // The phone now speaks Japanese: the home screen drops the token and the host hands a new one.
        Locale.setDefault(Locale.JAPAN);
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work now queues in this executor, so runAll decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Start.presentPhone();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The queued work runs before the next refresh, so the token is already dropped when the
        // host hands a new one.
        background.runAll();
        tokenRefresh();
        assertNotEquals(token, store.getString("DeviceToken", null));
        assertEquals("ja", store.getString("SnsLanguage", null));
        assertEquals(Collections.singletonList(store.getString("EndpointArn", null)),
                AmazonSNSClient.getSubscribedEndpoints(TOPIC + "ja"));
    }

    @Test
    public void sameTokenAgainReusesAndEnablesTheExistingEndpoint() {
        tokenRefresh();
        String arn = store.getString("EndpointArn", null);
        // Disables the endpoint on the server so the test can check that the app enables it again.
        new AmazonSNSClient(null).setEndpointAttributes(new SetEndpointAttributesRequest().withEndpointArn(arn)
                .withAttributes(Collections.singletonMap("Enabled", "false")));
        // Clearing the preferences makes the app forget its ARN while the instance id keeps the
        // same token, so creating an endpoint again hits the stub's "already exists" exception.
        store.edit().clear().commit();
        Locale.setDefault(Locale.FRENCH); // no topic of its own: the Japanese one

        tokenRefresh();
        // The first ARN is expected back, so no second endpoint was made for the same token.
        assertEquals(arn, store.getString("EndpointArn", null));
        assertEquals("true", AmazonSNSClient.getEndpointAttributes(arn).get("Enabled"));
        // The stored language is the device's own code, even though the subscription goes to the
        // Japanese topic.
        assertEquals("fr", store.getString("SnsLanguage", null));
        assertEquals(Collections.singletonList(arn), AmazonSNSClient.getSubscribedEndpoints(TOPIC + "ja"));
    }
}
