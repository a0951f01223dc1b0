// Stand-in for the AWS SDK's CreatePlatformEndpointRequest, because Amazon SNS can't be had here.
package com.amazonaws.services.sns.model;

/**
 * Unlike the SDK class, carries no custom user data or attributes.
 */
public class CreatePlatformEndpointRequest {

    private String platformApplicationArn;
    private String token;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        this.token = token;
        return this;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public String getToken() {
        return token;
    }
}
