package com.renravel.zbi.utilities;

import android.util.Log;
import android.webkit.WebView;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.ClientToWebRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Used to call Javascript methods in the Webview
 */
public class ClientToWebManager extends ClientToWebRequest {

    private static final String TAG = ClientToWebManager.class.getSimpleName();

	/**
	 * WebView to send javascript to
	 */
    protected WebView webView;

    public ClientToWebManager(WebView webView){
       this.webView = webView;
    }
    
    /**
     * Calls Api.queueReady() on the Webview (universal plugin call)
     */
    public void resetWebQueue(){
        if(webView != null){
            String body = "javascript:try{Api.queueReady();}" +
                    "catch(e){ console.log('Error executing resetWebQueue: ' + e);}";
            postToHandler(webView, body);
        }
    }
    
    /**
     * Sends the Config json formatted for the webview (universal plugin call)
     * @param json Config json formatted for the webview
     */
    public void sendDeviceInfo(String json){
        if(webView != null){
            String body = "javascript:try{" + json +
                    "}catch(e){console.log('Error executing sendDeviceInfo: ' + e);}";
            postToHandler(webView, body);
        }
    }
    
    /**
     * Passes the native button press from the client to the webview (universal plugin call)
     * @param type integer represenation of the button pressed
     */

    public void fireNativeButton(int type){
        if(webView != null){
            String body = "javascript:try{Api.fireNativeButton("+String.valueOf(type)+");}" +
                    "catch(e){console.log('Error executing fireNativeButton: ' + e);}";
            postToHandler(webView, body);
        }
    }

    /**
     * Passes the native button press from the client to the webview (universal plugin call)
     * This method will send the event after it has been translated from the native runtime
     * to the ZBi web runtime.
     *
     * @param button the string representation of a native button press, e.g
     *               {"name":"fireNativeButton","args":["MenuButton"],"type":8}
     */

    public void fireNativeButton(String button){
        if(webView != null) {
            String body = "javascript:try{Api.fireNativeButton(" + button + ");}" +
                    "catch(e){console.log('Error executing fireNativeButton: ' + e);}";
            postToHandler(webView, body);
        }
    }
    /**
     * Forces the ZBi web context to shift focus to the rendered webview (universal plugin call)
     */
    public void fireForeground(){
        if(webView != null){
            String body = "javascript:try{Api.fireForeground();}" +
                    "catch(e){ console.log('Error executing fireForeground: ' + e);}";
            Log.d(TAG, "fireForeground: " + body);
            postToHandler(webView, body);
        }
    }
    
    /**
     * Passes the given view parameters to Api.fireUpdateView in the webview (universal plugin call)
     */
    public void fireUpdateView( Map<String, Object> updateParams ){
        if(webView != null){
            String body  =  "javascript:try{Api.fireUpdateView({";
            boolean first = true;
            Set<String> set = updateParams.keySet();
            for( String keyval: set ){
                Object value = updateParams.get(keyval);
                body += (first ? "" : ",") + "\"" + keyval + "\":" + ((value instanceof Number) ? String.valueOf(value) : ZBi.Gson_Parser.toJson(String.valueOf(value)));
                first = false;
            }
            body += "});}" +
                    "catch(e){ console.log('Error executing fireUpdateView: ' + e);}";
            Log.d(TAG, "fireUpdateView: " + body );
            postToHandler(webView, body);
        }
    }
    
    /**
     * Forces the ZBi web context to shift focus to any other runtime contexts
     */
    public void fireBackground(){
        if(webView != null){
            String body = "javascript:try{Api.fireBackground();}" +
                    "catch(e){ console.log('Error executing fireBackground: ' + e);}";
            Log.d(TAG, "fireBackground: " + body);
            postToHandler(webView, body);
        }
    }
    
    /**
     * Alerts the webview of an error in client command execution
     * @param methodName Id of the request the error belongs to
     * @param errorMsg Description of the error
     * @param errorCode Integer representation of the error
     */
    public void clientErrorCallback(String methodName, String errorMsg, Integer errorCode){
        if(webView != null){

            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("message", errorMsg);
            obj.put("code", errorCode);

            String payload = ZBi.Gson_Parser.toJson(obj);
            String body = "javascript:try{Api.clientErrorCallback('"+methodName+"', "+payload+");}" +
                    "catch(e){console.log('Error executing clientErrorCallback: ' + e);}";
            postToHandler(webView, body);
        }
    }
    
    /**
     * Triggers execution of a user-defined callback back a client-plugin call
     * @param apiName Id of the callback in the client-plugin
     * @param encodedPayload Encoded response from client-plugin call
     * @param errorLocation User-defined error message if something fails during execution
     */
    public void sendClientCallback(String apiName, String encodedPayload, String errorLocation ){
        if(webView != null){
            String html  = String.format("javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                    apiName, encodedPayload, errorLocation );
            postToHandler( webView, html );
        }
    }
    
    /**
     * Encodes object and triggers callback execution back a client-plugin call
     * @param methodName Name of the method in the client-plugin (e.g. getDeviceInformation)
     * @param apiName Id of the callback in the client-plugin
     * @param o response from client-plugin call
     * @throws UnsupportedEncodingException
     */
    public void sendObjectToWeb(String methodName, String apiName, Object o) throws UnsupportedEncodingException {
        if( o == null )
            o = new HashMap<String, Object>();
        String json = ZBi.Gson_Parser.toJson( o );
        json = URLEncoder.encode( json, "UTF-8" );
        // replace spaces with %20 so they don't get turned into "+" characters when decoding
        json = json.replace( "+", "%20" );
        //Properly handles apostrophes
        json = json.replace("'", "%27");
        String errorLocation = "Error executing " + TAG + "." + methodName;
        String html = String.format( "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                apiName, json, errorLocation );
        Log.d( TAG, methodName + ": " + html );
        postToHandler( webView, html );
    }
    
    /**
     * Encodes string and triggers callback execution back a client-plugin call
     * @param methodName Name of the method in the client-plugin (e.g. getDeviceInformation)
     * @param apiName Id of the callback in the client-plugin
     * @param s response from client-plugin call
     * @throws UnsupportedEncodingException
     */
    public void sendStringToWeb(String methodName, String apiName, String s) throws UnsupportedEncodingException {
        String result;
        if( s == null)
        	result = String.valueOf(s);
        else
        {
        	result = URLEncoder.encode( s, "UTF-8" );
        	// replace spaces with %20 so they don't get turned into "+" characters when decoding
        	result = result.replace( "+", "%20" );
        	//Properly handles apostrophes
        	result = result.replace("'", "%27");
        }
        
        String errorLocation = "Error executing " + TAG + "." + methodName;
        String html = String.format( "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                apiName, result, errorLocation );
        Log.d( TAG, methodName + ": " + html );
        postToHandler( webView, html );
    }
    
    /**
     * Triggers callback execution back a client-plugin call
     * @param methodName Name of the method in the client-plugin (e.g. getDeviceInformation)
     * @param apiName Id of the callback in the client-plugin
     * @param o response from client-plugin call
     */
    public void sendPrimitiveToWeb(String methodName, String apiName, Object o){
        String result = String.valueOf(o);
        String errorLocation = "Error executing " + TAG + "." + methodName;
        String html = String.format( "javascript:try{Api.clientCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                apiName, result, errorLocation );
        Log.d( TAG, methodName + ": " + html );
        postToHandler( webView, html );
    }
    /**
     * Alert the webview that an error has occured
     * @param methodName Name of the method in the client-plugin (e.g. getDeviceInformation)
     * @param apiName Id of the callback in the client-plugin
     * @param errorMsg Description of the error
     * @param errorCode Integer representation of the error
     * @throws UnsupportedEncodingException
     */
    public void sendErrorToWeb( String methodName, String apiName, String errorMsg, int errorCode ) throws UnsupportedEncodingException {
        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put( "message", errorMsg );
        obj.put( "code", errorCode );

        String json = ZBi.Gson_Parser.toJson( obj );
        // properly encode the error JSON as a string for the client-plugin error callback
        json = URLEncoder.encode( json, "UTF-8" );
        // replace spaces with %20 so they don't get turned into "+" characters when decoding
        json = json.replace( "+", "%20" );
        //Properly handles apostrophes
        json = json.replace("'", "%27");

        String errorLocation = "Error executing " + TAG + "." + methodName + " (Error callback)";
        String html = String.format( "javascript:try{Api.clientErrorCallback('%1$s', '%2$s');}catch(e){console.log('%3$s: ' + e);}",
                apiName, json, errorLocation );
        Log.d( TAG, methodName + " (sendErrorToWeb): " + html );
        postToHandler( webView, html );
    }
}
