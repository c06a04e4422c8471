/*
 * Turns a command's args map into a native AlertDialog and reports the user's choice back under
 * the same requestId. execute validates requestId, title, body and buttons in that order and stops
 * at the first gap: a missing requestId throws, because no callback could be addressed, while each
 * other gap answers IncorrectParams. Up to three button labels become the positive, negative and
 * neutral buttons. Each click sends the JSON built by getButtonJSON, and a cancel sends
 * UserAborted instead.
 */
package com.renravel.zbim.zbicommon.commands.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a Dialog or Alert box on top of active view.
 */
public class ShowDialog implements Executable{

    private static final Logger logger = LoggerFactory.getLogger(ShowDialog.class);

    /**
     * execute returns as soon as the dialog is shown, so the reply for requestId is sent later by
     * a click or cancel listener, not by execute itself.
     */
    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String title = (String) args.get("title");
        if(title == null) {
            logger.warn("Received param 'title': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        String body = (String) args.get("body");
        if(body == null) {
            logger.warn("Received param 'body': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // The stored value must be an ArrayList instance for this cast. An empty list passes the
        // check and yields a dialog with no buttons, which leaves cancelling, answered with
        // UserAborted, as the only way out.
        final ArrayList<String> buttons = (ArrayList) args.get("buttons");
        if(buttons == null) {
            logger.warn("Received param 'buttons': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        logger.debug("Constructing dialog!");
        logger.debug("Constructing dialog (requestId): {}", requestId);
        logger.debug("Constructing dialog (title): {}", title);
        logger.debug("Constructing dialog (body): {}", body);
        logger.debug("Constructing dialog (buttons): {}", buttons.size());

        //add any buttons to it
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(body);
        // Because the dialog is cancelable, the back key can close it, and that path answers
        // UserAborted.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
            }
        });

        // Labels map by index: 0 to the positive button, 1 to negative, 2 to neutral. With
        // ["OK","Cancel"] no neutral button is set, and any label past index 2 is never shown.
        if(!buttons.isEmpty()){
            builder.setPositiveButton(buttons.get(0), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Unlike cancel, dismiss does not fire the OnCancelListener, so a press sends
                    // only the label callback and never a UserAborted reply as well.
                    dialog.dismiss();

                    String buttonPressed = getButtonJSON(buttons.get(0));
                    ZBi.getInstance().sendClientCallback(requestId, buttonPressed, "Unable to send button label to web");
                }
            });

            if(buttons.size()>1){
                builder.setNegativeButton(buttons.get(1), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        String buttonPressed = getButtonJSON(buttons.get(1));
                        ZBi.getInstance().sendClientCallback(requestId, buttonPressed, "Unable to send button label to web");
                    }
                });
            }

            if(buttons.size()>2){
                builder.setNeutralButton(buttons.get(2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        String buttonPressed = getButtonJSON(buttons.get(2));
                        ZBi.getInstance().sendClientCallback(requestId, buttonPressed, "Unable to send button label to web");
                    }
                });
            }
        }

        // The Context must be able to host a window, such as an Activity, for show to succeed.
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Wraps one label in a single-entry map and serializes it, so pressing "OK" sends an object
     * whose pressedButtonLabel key holds "OK" as the callback payload.
     */
    private String getButtonJSON(String label){
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("pressedButtonLabel", label);
        return ZBi.Gson_Parser.toJson(resultMap);
    }
}
