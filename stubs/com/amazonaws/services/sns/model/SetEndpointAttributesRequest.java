// Stand-in for the AWS SDK's SetEndpointAttributesRequest, because Amazon SNS can't be had here.
package com.amazonaws.services.sns.model;

import java.util.HashMap;
import java.util.Map;

public class SetEndpointAttributesRequest {

    private String endpointArn;
    private Map<String, String> attributes = new HashMap<String, String>();

    public SetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        this.attributes = new HashMap<String, String>(attributes);
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
