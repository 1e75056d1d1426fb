/*
 * Static factory that returns a new INetHandler for each call, so callers only choose the request
 * style. POST-to-JSON gives HTTPBothHandlerImpl, plain GET gives HTTPGetHandlerImpl, and API3 GET
 * gives HTTPGetHandlerImplApi3. The overloads without timeouts leave the defaults to each
 * handler's constructor.
 */
package com.talrivel.call.net;

import android.content.Context;

public class NetHandlerFactory {

    public static INetHandler createPostToJson(Context context) {
        return new HTTPBothHandlerImpl(context);
    }

    public static INetHandler createPostToJson(Context context, int connectionTimeout, int soTimeout) {
        return new HTTPBothHandlerImpl(context, connectionTimeout, soTimeout);
    }

    public static INetHandler createGetToJson(Context context, int connectionTimeout, int soTimeout) {
        return new HTTPGetHandlerImpl(context, connectionTimeout, soTimeout);
    }

    public static INetHandler createGetToJson(Context context) {
        return new HTTPGetHandlerImpl(context);
    }
    
    /**
     * Each call returns a fresh handler; an Api3 handler closes its client after one doPost, so a
     * new one is needed for each request.
     */
    public static INetHandler createAPI3GetToJson(Context context) {
        return new HTTPGetHandlerImplApi3(context);
    }
    
    public static INetHandler createAPI3GetToJson(Context context, int connectionTimeout, int soTimeout) {
        return new HTTPGetHandlerImplApi3(context, connectionTimeout, soTimeout);
    }
}
