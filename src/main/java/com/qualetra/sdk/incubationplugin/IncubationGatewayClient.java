/*
 * Sends the SDK's requests to a gateway service by HTTP POST, one public method per endpoint. The
 * constructor fixes a base path of baseUrl/gameId. Each method builds a request object and hands
 * it, with the caller's callback and the expected response class, to an HttpPostAsyncTask, which
 * it executes against an endpoint beneath that base path. Results come back only through the
 * callback: register and login expect UserCredentials, and the other calls expect Void. The nested
 * static classes are the request bodies, whose fields are all set in their constructors.
 */
package com.qualetra.sdk.incubationplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class IncubationGatewayClient {
    private final String baseUrlWithGameId;

    public IncubationGatewayClient(String baseUrl, String gameId) {
        this.baseUrlWithGameId = String.format("%s/%s", baseUrl, gameId);
    }

    public void register(String appVersion, HttpPostCallback<UserCredentials> callback) {
        HttpPostAsyncTask<RegisterRequest, UserCredentials> task = new HttpPostAsyncTask<RegisterRequest, UserCredentials>(
            new RegisterRequest(appVersion),
            callback,
            UserCredentials.class);

        // Each call creates a new task, so concurrent registrations run as independent requests.
        task.execute(String.format("%s/register", this.baseUrlWithGameId));
    }

    /**
     * The user must be non-null, because LoginRequest reads its id and password before any task
     * exists, so a null user throws here rather than reaching the callback.
     */
    public void login(UserCredentials.User user, String appVersion, HttpPostCallback<UserCredentials> callback) {
        HttpPostAsyncTask<LoginRequest, UserCredentials> task = new HttpPostAsyncTask<LoginRequest, UserCredentials>(
            new LoginRequest(user, appVersion),
            callback,
            UserCredentials.class);

        task.execute(String.format("%s/login", this.baseUrlWithGameId));
    }

    public void sendEvents(List<TrackingEvent> events, HttpPostCallback<Void> callback) {
        EventsRequest eventsRequest = new EventsRequest();
        // The events are copied into the request list, so later changes to the caller's list do
        // not alter this request; a null list throws NullPointerException here.
        eventsRequest.addAll(events);

        HttpPostAsyncTask<EventsRequest, Void> task = new HttpPostAsyncTask<EventsRequest, Void>(
                eventsRequest,
                callback,
                Void.class);

        task.execute(String.format("%s/events", this.baseUrlWithGameId));
    }

    public void sendUserAttributes(String platformUserId, List<UserAttributeUpdate> attributes, HttpPostCallback<Void> callback) {
        UserAttributesRequest userAttributesRequest = new UserAttributesRequest();
        userAttributesRequest.addAll(attributes);

        HttpPostAsyncTask<UserAttributesRequest, Void> task = new HttpPostAsyncTask<UserAttributesRequest, Void>(
        userAttributesRequest,
        callback,
        Void.class);

        // platformUserId is placed into the path verbatim, with no encoding.
        task.execute(String.format("%s/users/%s/attributes", this.baseUrlWithGameId, platformUserId));
    }

    /**
     * Every request built here has a null eventPayload, and the store id is set by the request's
     * constructor rather than taken from any argument.
     */
    public void validateReceipt(String platformUserId, String gameUserId, String isoCurrencyCode, String receipt, String signature, HttpPostCallback<Void> callback) {
        ReceiptValidationRequest request = new ReceiptValidationRequest(
            platformUserId,
            gameUserId,
            isoCurrencyCode,
            receipt,
            signature,
            null);

        HttpPostAsyncTask<ReceiptValidationRequest, Void> task = new HttpPostAsyncTask<ReceiptValidationRequest, Void>(
            request,
            callback,
            Void.class);

        task.execute(String.format("%s/receipts/validate", this.baseUrlWithGameId));
    }

    public static class RegisterRequest {
        private String appVersion;

        public RegisterRequest(String appVersion) {
            this.appVersion = appVersion;
        }
    }

    public static class LoginRequest {
        private String platformUserId;
        private String password;
        private String appVersion;

        public LoginRequest(UserCredentials.User user, String appVersion) {
            this.platformUserId = user.getPlatformUserId();
            this.password = user.getPassword();
            this.appVersion = appVersion;
        }
    }

    /**
     * A named list subclass gives the task a concrete request type while the body stays a plain
     * list of events.
     */
    public static class EventsRequest extends ArrayList<TrackingEvent> {
    }

    public static class UserAttributesRequest extends ArrayList<UserAttributeUpdate> {
    }

    public static class ReceiptValidationRequest {
        private String storeId;
        private String platformUserId;
        private String gameUserId;
        private String isoCurrencyCode;
        private String receipt;
        private String signature;
        private Dictionary<String,Object> eventPayload;

        public ReceiptValidationRequest(String platformUserId, String gameUserId, String isoCurrencyCode, String receipt, String signature, Dictionary<String,Object> eventPayload) {
            // Fixed for every request, whatever the arguments.
            this.storeId = "gplay";
            this.platformUserId = platformUserId;
            this.gameUserId = gameUserId;
            this.isoCurrencyCode = isoCurrencyCode;
            this.receipt = receipt;
            this.signature = signature;
            this.eventPayload = eventPayload;
        }
    }

    public static class  UserAttributeUpdate {
        private String attribute;
        private Object value;

        public UserAttributeUpdate(String attribute, Object value) {
            this.attribute = attribute;
            this.value = value;
        }
    }
}
