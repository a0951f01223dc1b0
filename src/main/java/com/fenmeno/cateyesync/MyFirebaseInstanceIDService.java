/*
 * When Firebase issues a new registration token, registers it with Amazon SNS. It creates or
 * reuses a platform endpoint under a fixed platform application and saves the token, endpoint ARN
 * and locale language in the "DataStore" shared preferences. It then re-enables the endpoint with
 * the current token and subscribes it to a topic chosen by language. Control runs onTokenRefresh,
 * then sendRegistrationToServer, then createEndpointArn. The SNS client calls block, and any SNS
 * exception other than the handled duplicate-endpoint case propagates out of the callback.
 */
package com.fenmeno.cateyesync;

import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	/**
	 * New endpoints are created under this platform application ARN; ENDPOINT pins the SNS client
	 * to the host of the same region.
	 */
	private static final String APPLICATION_ARN = "arn:aws:sns:us-west-2:YOUR_ACCOUNT_ID:app/GCM/FenmenoSync_android_dev";
	private static final String ENDPOINT = 
			"https://sns.us-west-2.amazonaws.com";

	@Override
	public void onTokenRefresh() {

		super.onTokenRefresh();
		// １．Get device token:
		//端末情報を取得するサービス
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		//プラットフォームアプリケーションへの登録をサーバー側に送信
		sendRegistrationToServer(refreshedToken);
	}
	/**
	 * Credentials come from a Cognito identity pool through a caching provider, which reuses the
	 * cached identity on later refreshes.
	 */
	private void sendRegistrationToServer(String deviceToken) {

		// 3. Create Endpoint and store arn:
		// 接続するAWSアカウントの認証情報を作成（認証情報（IDとパスワード）を作成。）
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
				getApplicationContext(), // context
				"us-west-2:YOUR_IDENTITY_POOL_ID", // Identity Pool ID
				Regions.US_WEST_2 // Region
				);

		// 造った認証情報を使って、AWSにつなぎに行くためのクライアントを作成しています。
		AmazonSNSClient sns = new AmazonSNSClient(credentialsProvider);
		// Overrides the client's default endpoint so every request below goes to the region named
		// in the ARNs.
		sns.setEndpoint(ENDPOINT);

		// 一意のendpointArn を取得 (by create or retrieve)
		//⇒登録に成功すれば、endpoint Arn を返す。
		String endpointArn = createEndpointArn(deviceToken, sns);
		
		// This language is stored and also used to pick the topic, so a later locale change does
		// not move the subscription until the token refreshes again.
		String sns_language = Locale.getDefault().getLanguage();

		// 三つの値を Preference に保存
		SharedPreferences prefs = getSharedPreferences("DataStore",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DeviceToken", deviceToken);
		editor.putString("EndpointArn", endpointArn);
		editor.putString("SnsLanguage", sns_language);
		editor.apply();

		// endpoint にデバイストークンを設定して有効化
		HashMap<String, String> attribMap = new HashMap<String, String>();
		// Setting Token and Enabled re-enables an endpoint SNS may have disabled. It also updates
		// the token on an endpoint that was reused through the duplicate-endpoint path.
		attribMap.put("Token", deviceToken);  //デバイストークン
		attribMap.put("Enabled", "true");
		sns.setEndpointAttributes(new  SetEndpointAttributesRequest()
				.withEndpointArn(endpointArn).withAttributes(attribMap));

            // Only "zh", "en" and "ja" have their own topics; any other language, e.g. "fr", falls
            // back to the "ja" topic.
            String topic_arn;

			// 自端末endpoint をトピックへ登録
			if (sns_language.equals("zh")) {
				topic_arn = "arn:aws:sns:us-west-2:YOUR_ACCOUNT_ID:nwl_android_zh-rCN";  //中国市場
			} else if (sns_language.equals("en")) {
				topic_arn = "arn:aws:sns:us-west-2:YOUR_ACCOUNT_ID:nwl_android_en";  //英語圏
			} else if (sns_language.equals("ja")) {
				topic_arn = "arn:aws:sns:us-west-2:YOUR_ACCOUNT_ID:nwl_android_ja";  //日本語圏
			}else{
				topic_arn = "arn:aws:sns:us-west-2:YOUR_ACCOUNT_ID:nwl_android_ja";  //日本語圏
			}
			// The "application" protocol delivers messages published to the topic to this endpoint
			// as push notifications.
			sns.subscribe(topic_arn, "application", endpointArn);
	}

	/**
	 * Creating an endpoint for a token that already has one with different attributes makes SNS
	 * throw InvalidParameterException. Its message names the existing ARN, which is extracted here
	 * so the existing endpoint is reused. Any other invalid-parameter error is rethrown.
	 */
	private String createEndpointArn(String deviceToken, AmazonSNSClient client) {
		String endpointArn;

		try {
			//プラットフォームアプリケーションに登録（新規）と同時に、endpointArn取得
			System.out.println("Creating platform endpoint");
			CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
					.withPlatformApplicationArn(APPLICATION_ARN).withToken(deviceToken);

			endpointArn = client.createPlatformEndpoint(cpeReq).getEndpointArn();
		}
		catch (InvalidParameterException ipe) {
			String message = ipe.getErrorMessage();
			System.out.println("Exception message: " + message);
			// The capture group takes the ARN up to the next space; the whole message must match
			// for it to be used.
			Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
					"with the same token.*");
			Matcher m = p.matcher(message);
			if (m.matches()) {
				// The platform endpoint already exists for this token, but with
				// additional custom data that
				// createEndpoint doesn't want to overwrite. Just use the
				// existing platform endpoint.
				endpointArn = m.group(1); //作成済みのendpointArnを取得
			} else {
				// Rethrow the exception, the input is actually bad.
				throw ipe;
			}
		}
		storeEndpointArn(endpointArn);
		return endpointArn;
	}

	private void storeEndpointArn(String endpointArn) {
	}

}
