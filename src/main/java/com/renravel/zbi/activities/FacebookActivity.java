/*
 * Runs one queued Facebook request per activity instance. onCreate reads the action, its parameter
 * map and the request id from the launching Intent, and handleRequest sends it to the perform
 * method for that RequestedMethod. Each perform method checks its parameters, builds a Graph path
 * and a Bundle, and for the share actions first shows an editable dialog. It then calls
 * graphRequest or answerPermissions, which both go through signInThen so that a Facebook login
 * runs only when the current token lacks the needed permissions. Results and errors are reported
 * to ZBi under the request id, and finish() then starts the next queued request in
 * FacebookUtility.
 */
package com.renravel.zbi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.FacebookUtility;
import com.renravel.zbi.utilities.ResourceUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves exactly the one request named in its Intent, and it ends itself through
 * finish() once an answer or error has been sent.
 */
public class FacebookActivity extends Activity {
    private static final String TAG = FacebookActivity.class.getSimpleName();
    
    /**
     * Intent extra keys: the parameters arrive as a serializable HashMap, the action as a
     * serializable RequestedMethod, and the request id as a string that tags every callback sent
     * to ZBi.
     */
    public static final String EXTRA_FACEBOOK_PARAMS = FacebookActivity.class.getName() + ".extraFacebookParams";
    public static final String EXTRA_FACEBOOK_ACTION = FacebookActivity.class.getName() + ".extraFacebookAction";
    public static final String EXTRA_REQUEST_ID = FacebookActivity.class.getName() + ".extraRequestId";
    
    /**
     * The raw request parameters; values are cast per key in the perform methods, so a value of an
     * unexpected type throws inside handleRequest's try block and is reported as
     * GenericError.Unknown.
     */
    HashMap<String, Object> parameters;
    FacebookUtility.RequestedMethod requestedMethod;

    private String applicationId;
    private String requestId;

    private static boolean gotPublishPermission  = false;

    /**
     * Receives the login screen's activity result through onActivityResult and hands it to the
     * callback that signInThen registers on LoginManager.
     */
    private CallbackManager callbackManager;
    
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queued action comes in the extras FacebookUtility.launchFacebookAction put
        parameters = (HashMap<String, Object>) getIntent().getSerializableExtra(EXTRA_FACEBOOK_PARAMS);
        requestedMethod = (FacebookUtility.RequestedMethod) getIntent().getSerializableExtra(EXTRA_FACEBOOK_ACTION);
        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        // In this class the application id only appears in the start-of-request log line.
        applicationId = ZBi.getInstance().getConfig().getPropertyString(Config.Property.FacebookApplicationId);
        // Must be created before handleRequest, because any request may reach signInThen, which
        // registers its login callback on this manager.
        callbackManager = CallbackManager.Factory.create();
        handleRequest(parameters, requestedMethod);
    }
    
    /**
     * Check if the request is for a command that requires explicit user authorization.
     * 
     * @param requestedMethod
     *            Request in question.
     * @return True if the request requires explicit user authorization, false otherwise.
     */
    private boolean isExplicitRequest(FacebookUtility.RequestedMethod requestedMethod) {

        // These five methods only read data, so signInThen logs in with read permissions for them.
        if (requestedMethod == FacebookUtility.RequestedMethod.REQUEST_COMMENTS
                || requestedMethod == FacebookUtility.RequestedMethod.REQUEST_LIKES
                || requestedMethod == FacebookUtility.RequestedMethod.REQUEST_DATA
                || requestedMethod == FacebookUtility.RequestedMethod.HAS_LIKED
                || requestedMethod == FacebookUtility.RequestedMethod.REQUEST_READ_PERMISSIONS) {
            return false;
        }
        // All other methods, including SHARE, COMMENT, INTERNAL_LIKE, ACTION and
        // REQUEST_PUBLISH_PERMISSIONS, log in with publish permissions.
        return true;
    }
    
    
    /**
     * Process a request to interact with Facebook. Method called depends on the RequestedMethod specified in the request.
     * 
     * @param parameters
     *            Parameters of the request.
     * @param requestedMethod
     *            Method that is being requested to be executed.
     */
    private void handleRequest(HashMap<String, Object> parameters, FacebookUtility.RequestedMethod requestedMethod) {

        Log.d(TAG, String.format("Recieved and starting request id: %1$s, application id: %2$s, and method: %3$s",
                requestId,
                applicationId,
                requestedMethod));

        // The try block only covers the synchronous part of each request, such as parameter casts
        // and dialog setup. Failures inside later Graph or login callbacks are handled by those
        // callbacks instead.
        try {
            
            switch (requestedMethod) {
            
                case ACTION:
                    performFacebookAction(parameters);
                    break;
                case COMMENT:
                    performFacebookComment(parameters);
                    break;
                case REQUEST_COMMENTS:
                    performRequestFacebookComments(parameters);
                    break;
                case REQUEST_LIKES:
                    performRequestFacebookLikes(parameters);
                    break;
                case INTERNAL_LIKE:
                    performFacebookLike(parameters);
                    break;
                case REQUEST_DATA:
                    performFacebookRequestData(parameters);
                    break;
                case SHARE:
                    performFacebookShare(parameters);
                    break;
                case SHARE_PHOTO:
                    performFacebookSharePhoto(parameters);
                    break;
                case HAS_LIKED:
                    performFacebookHasUserLiked(parameters);
                    break;
                case REQUEST_READ_PERMISSIONS:
                    performRequestFacebookReadPermissions(parameters);
                    break;
                case REQUEST_PUBLISH_PERMISSIONS:
                    performRequestFacebookPublishPermissions(parameters);
                    break;
                default:
                    
                    // Reached for an enum constant with no case here; like any other exception,
                    // the catch below turns it into GenericError.Unknown and ends the request.
                    throw new IllegalArgumentException("Unknown RequestedMethod");
            }

        } catch (Exception e) {
            
            // Logs the parameters as JSON so that the failing request can be identified, then
            // answers with a generic error and finishes so the queue moves on.
            Log.w(TAG, "Error executing command " + TAG + ": RequestedAction." + requestedMethod + " (params: " +
                    ZBi.Gson_Parser.toJson(parameters) + ")", e);

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
            finish();
        }
    }



    /**
     * Without this forwarding, the login callback in signInThen would never fire and the request
     * would never answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the Facebook login screen's result
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

   
    /**
     * Perform a Facebook share request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    private void performFacebookShare(Map<String, Object> params) {

        // The status feed is the default target; a base64 image below switches the post to the
        // photos edge.
        String tempGraphPath = "/me/feed"; 
        Bundle paramBuilder = new Bundle();
        
        // Parameter keys are renamed to Graph field names: status to message, title to caption,
        // url to link, imageUrl to picture.
        if (params.containsKey("status")) {
            paramBuilder.putString("message", (String) params.get("status"));
        }
        if (params.containsKey("title")) {
            paramBuilder.putString("caption", (String) params.get("title"));
        }
        if (params.containsKey("description")) {
            paramBuilder.putString("description", (String) params.get("description"));
        }
        if (params.containsKey("url")) {
            paramBuilder.putString("link", (String) params.get("url"));
        }
        if (params.containsKey("imageUrl")) {
            paramBuilder.putString("picture", (String) params.get("imageUrl"));
        }
        // A decoded image replaces any imageUrl under the same picture key, because putByteArray
        // overwrites the earlier string. For example, with both imageUrl and base64Image set, only
        // the bytes are sent, to me/photos.
        if (params.containsKey("base64Image")) {
            
            byte[] decodedImage  = Base64.decode((String) params.get("base64Image"), Base64.DEFAULT);
            paramBuilder.putByteArray("picture", decodedImage );   
            tempGraphPath ="me/photos";
        }
        
        // Final copies, because the button listeners below capture them.
        final String graphPath = tempGraphPath ;
        final Bundle parameters = paramBuilder;
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // The layout, view id and strings are looked up by resource name at run time instead of
        // through R constants.
        int fbShareDialog = ResourceUtility.getLayoutByName(this, "com_renravel_zbi_facebook_share_dialog");
        View view = inflater.inflate(fbShareDialog, null);
        int facebookShareText = ResourceUtility.getIdByName(this, "com_renravel_zbi_facebook_share_text");

        // Set up the input
        final EditText text = (EditText) view.findViewById(facebookShareText);
        // The dialog's text box starts with the given status so that the user can edit it before
        // posting.
        if (params.containsKey("status")) {
            text.setText((String) params.get("status"));
        }
        builder.setView(view);
        
        int share  = ResourceUtility.getStringByName(this, "com_renravel_zbi_share");
        int cancel = ResourceUtility.getStringByName(this, "com_renravel_zbi_cancel");
        
        builder.setTitle("Share on Facebook")
               .setPositiveButton(share, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       
                       String newText = text.getText().toString();
                       // temp refers to the same Bundle as parameters, not a copy, so the edited
                       // text replaces the message key put there from status.
                       Bundle temp = parameters;
                       temp .putString("message",newText);
                       // Positive button: the request continues asynchronously and answers and
                       // finishes once the Graph call or login completes.
                       postAction(graphPath, temp);
                   }
               })
               .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                   // Negative button and dialog cancel both report UserAborted and end the
                   // request, so closing the dialog in either way still advances the queue.
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                       finish();
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   // Called when the dialog is dismissed without a button, for example by the back
                   // key.
                   public void onCancel(DialogInterface dialog) {
                       ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                       finish();
                   }
               });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    
    /**
     * Perform a Facebook photo share request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    private void performFacebookSharePhoto(Map<String, Object> params) {

        String tempGraphPath = "/me/feed"; 
        Bundle paramBuilder = new Bundle();
        // The photo's name is photo_name and group joined by a space. For example, "Sunset" and
        // "Beach" give "Sunset Beach", only group gives " Beach", and neither gives an empty
        // string, which is still sent.
        StringBuilder photo_name = new StringBuilder();
        
        if (params.containsKey("photo_name")) {
            photo_name.append((String) params.get("photo_name"));
        }
        if (params.containsKey("group")) {
            photo_name.append(" ");
            photo_name.append((String) params.get("group"));   
        }
       paramBuilder.putString("name", photo_name.toString());
        
        // The url parameter becomes the post's picture. The text box starts empty and its text
        // becomes the message when Share is pressed.
        if (params.containsKey("url")) {
            paramBuilder.putString("picture", (String) params.get("url"));
        }

        final String graphPath = tempGraphPath ;
        final Bundle parameters = paramBuilder;
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        int fbShareDialog = ResourceUtility.getLayoutByName(this, "com_renravel_zbi_facebook_share_dialog");
        View view = inflater.inflate(fbShareDialog, null);
        int facebookShareText = ResourceUtility.getIdByName(this, "com_renravel_zbi_facebook_share_text");

        // Set up the input
        final EditText text = (EditText) view.findViewById(facebookShareText);
        builder.setView(view);
        
        int share  = ResourceUtility.getStringByName(this, "com_renravel_zbi_share");
        int cancel = ResourceUtility.getStringByName(this, "com_renravel_zbi_cancel");
        
        builder.setTitle("Share on Facebook")
               .setPositiveButton(share, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       
                       String newText = text.getText().toString();
                       Bundle temp = parameters;
                       temp .putString("message",newText);
                       postAction(graphPath, temp);
                   }
               })
               .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                       finish();
                   }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                       finish();
                   }
               });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Queries whether the user likes a page or URL, answering with Facebook's raw JSON.
     */
    private void performFacebookHasUserLiked(Map<String, Object> params) {

        // Both paths are built up front and one of them is chosen below. With facebookId "123",
        // they are me/likes/123 and me/og.likes/123.
        StringBuilder builderLikes = new StringBuilder("me/likes/");
        if (params.containsKey("facebookId")) {
            builderLikes.append(params.get("facebookId"));
        }
        
        String baseOgLikesPath = "me/og.likes/";
        StringBuilder builderOgLikes = new StringBuilder(baseOgLikesPath);
        if (params.containsKey("facebookId")) {
            builderOgLikes.append(params.get("facebookId"));
        }
        
        
        Bundle parameters = new Bundle();
        // The Open Graph object URL is sent as the object query parameter.
        if (params.containsKey("ogUrl")) {
            parameters.putString("object", (String) params.get("ogUrl"));
        }

        // At least one of facebookId and ogUrl is needed. When ogUrl is given, me/og.likes/ is
        // queried even without a facebookId, with the URL in the object parameter.
        if (!params.containsKey("facebookId") && !params.containsKey("ogUrl")) {
            Log.w(TAG, "Unknown request for HasUserLiked; closing activity");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
        } else {
            graphRequest(params.containsKey("ogUrl") ? builderOgLikes.toString() : builderLikes.toString(), parameters, HttpMethod.GET,
                    configPermissions(Config.Property.FacebookReadPermissions));
        }
    }
    
    
    /**
     * Collect the configured Facebook read permissions.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    @SuppressWarnings("unchecked")
    private void performRequestFacebookReadPermissions(Map<String, Object> params) {
        
       // Answers with the permissions the token actually holds after sign-in, not with this
       // configured list. The list only decides which permissions to ask for when they are
       // missing.
       String[] permissions = ZBi.getInstance().getConfig().getPropertyStringArray(Config.Property.FacebookReadPermissions);
       List<String> permissionsList = new ArrayList<String>();
       if(permissions != null){
           for(String temp : permissions)
           {
               permissionsList.add(temp);
           } 
       }
       answerPermissions(permissionsList);
    }
    
    
    /**
     * Collect the configured Facebook publish permissions.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    @SuppressWarnings("unchecked")
    private void performRequestFacebookPublishPermissions(Map<String, Object> params) {
        
       // Same as the read variant, but this method is not in isExplicitRequest's list, so missing
       // permissions are requested through a publish login.
       String[] permissions = ZBi.getInstance().getConfig().getPropertyStringArray(Config.Property.FacebookPublishPermissions);
       List<String> permissionsList = new ArrayList<String>();
       
       if(permissions != null){
           for(String temp : permissions)
           {
               permissionsList.add(temp);
           } 
       }
       answerPermissions(permissionsList);
    }
    
    /**
     * Perform a Facebook graph API request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    @SuppressWarnings("unchecked")
    private void performFacebookRequestData(Map<String, Object> params) {
        
        // Path and verb are joined as path/verb. For example, path "me" and verb "friends" query
        // me/friends.
        String path = (String) params.get("path");
        if (path == null || path.length() < 1) {
            
            Log.w(TAG, "Recieved param 'path': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        String verb = (String) params.get("verb");
        if (verb == null || verb.length() < 1) {
            
            Log.w(TAG, "Recieved param 'verb': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        // Must be an Object array whose elements are Strings. A different container type throws
        // ClassCastException, which handleRequest reports as Unknown.
        Object[] requiredPermissionsObjs = (Object[]) params.get("requiredPermissions");
        if (requiredPermissionsObjs == null) {
            
            Log.w(TAG, "Recieved param 'requiredPermissions': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        } 
        
        Bundle parameters = new Bundle();
 
        // Paging defaults to limit 25 and offset 0. A given Integer replaces the default under the
        // same key, so limit 10 alone gives limit 10 and offset 0.
        parameters.putInt("limit", 25);
        parameters.putInt("offset", 0);
        
        Integer limit = (Integer) params.get("limit");
        if (limit != null) {
        	parameters.putInt("limit", limit);
        }
        Integer offset = (Integer) params.get("offset");
        if (offset != null) {
        	parameters.putInt("offset", offset);
        }
        String s = path + "/" + verb;
        List<String> permissions = new ArrayList<String>();
        for (Object permObj : requiredPermissionsObjs) {
        		permissions.add((String)permObj);        	
        } 
        graphRequest(s, parameters, HttpMethod.GET, permissions);
    }
    
    
    /**
     * Perform a Facebook get likes request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */

    private void performRequestFacebookLikes(Map<String, Object> params) {
        
        String facebookId = (String) params.get("facebookId");
        if (facebookId == null || facebookId.length() < 1) {
            
            Log.w(TAG, "Recieved param 'facebookId': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        // Reads the object's likes edge, with no query parameters, using the configured read
        // permissions.
        String s = facebookId + "/likes";
        graphRequest(s, null, HttpMethod.GET, configPermissions(Config.Property.FacebookReadPermissions));
    }
    
    /**
     * Perform a Facebook like request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    private void performFacebookLike(Map<String, Object> params) {
        
        String facebookId = (String) params.get("facebookId");
        if (facebookId == null || facebookId.length() < 1) {
            
            Log.w(TAG, "Recieved param 'facebookId': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        // Liking is a POST with an empty Bundle to the object's likes edge, made with the
        // configured publish permissions.
        final String graphPath = facebookId + "/likes";
        final Bundle parameters = new Bundle();
       
        postAction(graphPath,parameters);
    }
    
    
    /**
     * Perform a Facebook get comments request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    private void performRequestFacebookComments(Map<String, Object> params) {
        
        String facebookId = (String) params.get("facebookId");
        if (facebookId == null || facebookId.length() < 1) {
            
            Log.w(TAG, "Recieved param 'facebookId': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        String s = facebookId + "/comments";
        graphRequest(s, null, HttpMethod.GET, configPermissions(Config.Property.FacebookReadPermissions));
    }
    
    /**
     * Perform a Facebook comment request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    private void performFacebookComment(Map<String, Object> params) {
        
        String facebookId = (String) params.get("facebookId");
        if (facebookId == null || facebookId.length() < 1) {
            
            Log.w(TAG, "Recieved param 'facebookId': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        // Both id and message must be non-empty; the first missing one ends the request with
        // IncorrectParams.
        String message = (String) params.get("message");
        if (message == null || message.length() < 1) {
            
            Log.w(TAG, "Recieved param 'message': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        // The comment text is posted as the message field to the object's comments edge.
        final String graphPath = facebookId + "/comments";
        Bundle bundleBuilder = new Bundle();
        bundleBuilder.putString("message",message);
        
        
        final Bundle parameters = bundleBuilder;
       
        postAction(graphPath,parameters);
    }
    
    
    /**
     * Perform a Facebook action request.
     * 
     * @param params
     *            Map of parameters used to complete the request.
     */
    @SuppressWarnings("unchecked")
    private void performFacebookAction(Map<String, Object> params) {

        String path = (String) params.get("path");
        if (path == null || path.length() < 1) {
            
            Log.w(TAG, "Recieved param 'path': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        String verb = (String) params.get("verb");
        if (verb == null || verb.length() < 1) {
            
            Log.w(TAG, "Recieved param 'verb': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        // Each actionParams value is sent as its String.valueOf form. For example, Integer 5
        // becomes "5" and a null value becomes "null".
        Map<String, Object> requestParams = (Map<String, Object>) params.get("actionParams");
        if (requestParams == null) {
            
            Log.w(TAG, "Recieved param 'actionParams': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }

        // Unlike postAction, this uses the caller's own permission list instead of the configured
        // publish permissions.
        Object[] requiredPermissionsObjs = (Object[]) params.get("requiredPermissions");
        if (requiredPermissionsObjs == null) {
            
            Log.w(TAG, "Recieved param 'requiredPermissions': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            finish();
            return;
        }
        
        final String graphPath = path + "/" + verb;
        Bundle bundleBuilder = new Bundle();
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            
            bundleBuilder.putString(entry.getKey(),
                    String.valueOf(entry.getValue()));
        }
        
        final Bundle parameters = bundleBuilder;
       
        List<String> permissions = new ArrayList<String>();
        for (Object permObj : requiredPermissionsObjs) {
        		permissions.add((String)permObj);        	
        }
        publishAction(graphPath,parameters,permissions);
    }

    
    /**
     * Post to a Facebook graph path with the configured publish permissions.
     * 
     * @param graphPath
     *            Base path for request based on HashMap parameters.
     * @param parameters
     *            Additional parameters associated with the base graph path.
     */
    private void postAction(final String graphPath, final Bundle parameters) {
        // Every POST through this method asks for the configured publish permissions, whatever the
        // action.
        graphRequest(graphPath, parameters, HttpMethod.POST, configPermissions(Config.Property.FacebookPublishPermissions));
    }
    
    /**
     * Publish a Facebook action.
     * 
     * @param graphPath
     *            Base path for request based on HashMap parameters.
     * @param parameters
     *            Additional parameters associated with the base graph path.
     * @param permissions
     *            Required permissions needed to perform the request.
     */
    private void publishAction(final String graphPath, final Bundle parameters, List<String> permissions) {
        // Same POST as postAction, but with permissions supplied by the request.
        graphRequest(graphPath, parameters, HttpMethod.POST, permissions);
    }

    /**
     * Sends the Graph API request as the signed-in user and answers the page with Facebook's
     * answer, then ends this request.
     */
    private void graphRequest(final String graphPath, final Bundle parameters, final HttpMethod method, List<String> permissions) {
        // The Graph call is deferred until signInThen confirms a token with the permissions,
        // possibly after a login screen round trip.
        signInThen(permissions, new Runnable() {
            @Override
            public void run() {
                // The token is read when the Runnable runs, so a login that has just finished is
                // used.
                new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, parameters, method, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Any Graph error becomes HTTPResponse; a success sends the response body
                        // unparsed.
                        if (response.getError() != null) {
                            Log.w(TAG, "Graph request " + graphPath + " failed: " + response.getError());
                            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.HTTPResponse);
                        } else {
                            ZBi.getInstance().sendClientCallback(requestId, response.getRawResponse(), null);
                        }
                        // Runs after either branch, so a Graph answer always ends the request and
                        // advances the queue, unless it was already finished.
                        finish();
                    }
                }).executeAsync();
            }
        });
    }

    /**
     * Answers the page with the permissions the signed-in user granted, then ends this request.
     */
    private void answerPermissions(List<String> permissions) {
        signInThen(permissions, new Runnable() {
            @Override
            public void run() {
                // Serializes the token's granted permission set to JSON as the answer.
                ZBi.getInstance().sendClientCallback(requestId, ZBi.Gson_Parser.toJson(AccessToken.getCurrentAccessToken().getPermissions()), null);
                finish();
            }
        });
    }

    /**
     * Runs then once the user is signed in to Facebook with the permissions: explicit requests ask
     * for them as publish permissions, the others as read permissions. A cancelled or failed
     * sign-in answers the page and ends this request.
     */
    private void signInThen(List<String> permissions, final Runnable then) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // containsAll on an empty list is true, so with no permissions required any existing token
        // skips the login. With no token at all, a login always runs, even for an empty list.
        if (token != null && token.getPermissions().containsAll(permissions)) {
            then.run();
            return;
        }
        // The callback is registered before the login starts so that the result forwarded by
        // onActivityResult reaches it. Success runs the deferred step; cancel answers UserAborted
        // and error answers Unknown.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                then.run();
            }

            @Override
            public void onCancel() {
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Log.w(TAG, "Facebook sign-in failed", error);
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
                finish();
            }
        });
        // The login kind comes from the activity's requested method, not from the permissions
        // themselves.
        if (isExplicitRequest(requestedMethod)) {
            LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        }
    }

    private static List<String> configPermissions(Config.Property property) {
        String[] permissions = ZBi.getInstance().getConfig().getPropertyStringArray(property);
        // Missing config yields an empty, modifiable list; otherwise the list is a fixed-size view
        // over the config array.
        return permissions == null ? new ArrayList<String>() : Arrays.asList(permissions);
    }
    
    public void finish() {
        // Read before super.finish(), which makes isFinishing() return true, so that a repeated
        // finish() can be told apart from the first one.
        boolean wasFinishing = isFinishing();
        super.finish();
        // The first finish() of a request advances the shared queue once, including finishes on
        // error paths and on Cancel. A later one, such as a graph answer after a back press, does not.
        if (!wasFinishing) {
            FacebookUtility.getInstance().startNextInQueue();
        }
    }
    
}
