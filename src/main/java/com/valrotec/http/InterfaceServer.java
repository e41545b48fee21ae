/*
 * Sends requests through the xUtils HttpUtils client from one shared instance. The short form of
 * requestInterface always uses POST, a new client and the proxy-wrapped callback; the long form
 * lets callers choose the method, pass their own HttpUtils and skip the wrapping.
 */
package com.valrotec.http;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class InterfaceServer {

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is made
     * lazily and class loading makes it thread-safe.
     */
    private static final class Holder {
        static final InterfaceServer mInstance = new InterfaceServer();
    }

    private InterfaceServer() {
    }

    public static InterfaceServer getInstance() {
        return Holder.mInstance;
    }

    public HttpHandler<String> requestInterface(
            com.lidroid.xutils.http.RequestParams requestParams, RequestCallBack<String> responseListener,String url){
        return requestInterface(HttpRequest.HttpMethod.POST,
                requestParams, null, true, responseListener, url);
    }

    public HttpHandler<String> requestInterface(
            HttpRequest.HttpMethod httpMethod,
            com.lidroid.xutils.http.RequestParams requestParams,
            HttpUtils httpUtils,
            boolean isNeedProxy,
            RequestCallBack<String> responseListener,
            String url
    ){
        HttpHandler result = null;
        // With null params nothing is sent, null is returned and the listener is never called, so
        // callers must test the handler for null.
        if(requestParams != null){
            // When isNeedProxy is true the caller's listener is handed to RequestCallBackProxy,
            // which is what receives the xUtils callbacks.
            RequestCallBack<String> defaultHandler = isNeedProxy ? getDefaultProxy(responseListener) : responseListener;
            if(httpUtils != null){
                result = httpUtils.send(httpMethod, url, requestParams, defaultHandler);
            }else{
                // With no client given, a new HttpUtils is built for this one request with a 60
                // 000 ms timeout.
                HttpUtils httpUtil = new HttpUtils(60*1000);
                result = httpUtil.send(httpMethod, url, requestParams, defaultHandler);
            }
        }

        return result;
    }

    private RequestCallBack<String> getDefaultProxy(RequestCallBack<String> handler){
        return new RequestCallBackProxy(handler);
    }

    private void printRequestUrl(com.lidroid.xutils.http.RequestParams param){

    }

}
