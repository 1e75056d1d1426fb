package com.talrivel.call.net;

import android.content.Context;

public class NetHandlerFactory {

    public static INetHandler createPostToJson(Context context) {
        return new HTTPBothHandlerImpl(context);
    }

    public static INetHandler createPostToJson(Context context, int ct, int st) {
        return new HTTPBothHandlerImpl(context, ct, st);
    }

    public static INetHandler createGetToJson(Context context, int ct, int st) {
        return new HTTPGetHandlerImpl(context, ct, st);
    }

    public static INetHandler createGetToJson(Context context) {
        return new HTTPGetHandlerImpl(context);
    }
    
    public static INetHandler createAPI3GetToJson(Context context) {
        return new HTTPGetHandlerImplApi3(context);
    }
    
    public static INetHandler createAPI3GetToJson(Context context, int ct, int st) {
        return new HTTPGetHandlerImplApi3(context, ct, st);
    }
}
