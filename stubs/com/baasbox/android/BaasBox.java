// Stand-in for com.baasbox.android.BaasBox (BaasBox client, a sign-in and backend service that cannot
// be had here). It opens no connection: the server settings are kept but never used, and every request
// to the server fails with a BaasException (see NoServer), handed to its handler on the main thread.
package com.baasbox.android;

import android.content.Context;

public class BaasBox {
    private static BaasBox instance;
    private final Builder config;

    private BaasBox(Builder config) {
        this.config = config;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** The push-messaging service of the server. */
    public static Messaging messagingService() {
        return new Messaging();
    }

    public static final class Config {
        public enum AuthType {SESSION_TOKEN}
    }

    public static final class Builder {
        final Context context;
        Config.AuthType authType = Config.AuthType.SESSION_TOKEN;
        String apiDomain, appCode, pushSenderId;
        int port;
        ExceptionHandler exceptionHandler;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setAuthentication(Config.AuthType authType) {
            this.authType = authType;
            return this;
        }

        public Builder setApiDomain(String apiDomain) {
            this.apiDomain = apiDomain;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setAppCode(String appCode) {
            this.appCode = appCode;
            return this;
        }

        public Builder setPushSenderId(String pushSenderId) {
            this.pushSenderId = pushSenderId;
            return this;
        }

        public Builder setExceptionHandler(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        public BaasBox init() {
            synchronized (BaasBox.class) {
                instance = new BaasBox(this);
                return instance;
            }
        }
    }

    public static final class Messaging {
        /** Registers the device for push messages: fails, there is no server. */
        public void enable(BaasHandler<Void> handler) {
            NoServer.fail(handler);
        }
    }
}
