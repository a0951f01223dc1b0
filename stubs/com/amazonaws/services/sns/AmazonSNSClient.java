// Stand-in for the AWS SDK's AmazonSNSClient, because Amazon SNS (a push server) can't be had here.
// A small in-memory server: the state is static, one per process, since the app makes a new client
// on each token refresh. Tests read it through the static getters and clear it with reset().
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AmazonSNSClient {

    private static final Object LOCK = new Object();
    /** endpoint ARN -> platform application ARN it was created under */
    private static final Map<String, String> endpointApplications = new HashMap<String, String>();
    /** endpoint ARN -> its attributes (Token, Enabled, ...) */
    private static final Map<String, Map<String, String>> endpointAttributes = new HashMap<String, Map<String, String>>();
    /** topic ARN -> endpoint ARNs subscribed to it */
    private static final Map<String, Set<String>> topicSubscriptions = new HashMap<String, Set<String>>();

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    /** Ignored: there is only the one in-memory server. */
    public void setEndpoint(String endpoint) {
    }

    /**
     * Makes a new endpoint for the token under the application. If one already exists for that
     * token, throws InvalidParameterException naming its ARN.
     */
    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String applicationArn = request.getPlatformApplicationArn();
        String token = request.getToken();
        synchronized (LOCK) {
            for (Map.Entry<String, String> e : endpointApplications.entrySet()) {
                if (e.getValue().equals(applicationArn)
                        && token != null && token.equals(endpointAttributes.get(e.getKey()).get("Token"))) {
                    throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint "
                            + e.getKey() + " already exists with the same token, but different attributes.");
                }
            }
            String endpointArn = applicationArn.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            endpointApplications.put(endpointArn, applicationArn);
            endpointAttributes.put(endpointArn, attributes);
            return new CreatePlatformEndpointResult().withEndpointArn(endpointArn);
        }
    }

    /** Sets the given attributes on an existing endpoint, keeping the others. */
    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (LOCK) {
            Map<String, String> attributes = endpointAttributes.get(request.getEndpointArn());
            if (attributes == null) {
                throw new InvalidParameterException("Invalid parameter: EndpointArn Reason: No endpoint "
                        + request.getEndpointArn());
            }
            attributes.putAll(request.getAttributes());
        }
    }

    /** Records that the endpoint is subscribed to the topic. */
    public void subscribe(String topicArn, String protocol, String endpointArn) {
        synchronized (LOCK) {
            Set<String> subscribers = topicSubscriptions.get(topicArn);
            if (subscribers == null) {
                subscribers = new LinkedHashSet<String>();
                topicSubscriptions.put(topicArn, subscribers);
            }
            subscribers.add(endpointArn);
        }
    }

    /** A copy of the endpoint's attributes, or null if there is no such endpoint. */
    public static Map<String, String> getEndpointAttributes(String endpointArn) {
        synchronized (LOCK) {
            Map<String, String> attributes = endpointAttributes.get(endpointArn);
            return attributes == null ? null : new HashMap<String, String>(attributes);
        }
    }

    /** The endpoint ARNs subscribed to the topic, in subscription order (empty if none). */
    public static List<String> getSubscribedEndpoints(String topicArn) {
        synchronized (LOCK) {
            Set<String> subscribers = topicSubscriptions.get(topicArn);
            return subscribers == null ? new ArrayList<String>() : new ArrayList<String>(subscribers);
        }
    }

    /** Forgets all endpoints and subscriptions. */
    public static void reset() {
        synchronized (LOCK) {
            endpointApplications.clear();
            endpointAttributes.clear();
            topicSubscriptions.clear();
        }
    }
}
