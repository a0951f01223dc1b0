// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider, because Amazon Cognito (a sign-in
// service) can't be had here. It holds nothing; the in-memory SNS stand-in needs no credentials.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
