package com.renravel.saving;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;

import java.util.HashMap;

public class EmailToMeHelper {

    public static final String EMAILTOME_ADDRESS_PREF = "emailToMeAddress";

    /** config file stuff for the Email to Me feature */

    public static final String EMAIL_TO_ME_KEY = "EmailToMe";
    public static final String EMAIL_TO_ME_SETTINGS_BTN_KEY = "SettingsBtn";
    public static final String EMAIL_TO_ME_BG_KEY = "Background";
    public static final String EMAIL_TO_ME_CHOOSER_LAYOUT_KEY = "ChooserLayout";
    public static final String EMAIL_TO_ME_SEND_BTN_KEY = "SendBtn";
    public static final String EMAIL_TO_ME_SAVE_BTN_KEY = "SaveBtn";
    public static final String EMAIL_TO_ME_CANCEL_BTN_KEY = "CancelBtn";

    /**
     * Default key for Email to Me Messages.  Used when no section-specific
     * messages are configured.
     */
    public static final String DEFAULT_KEY = "Default";


    private static final String TAG = "EmailToMeHelper";


    /**
     * A null or empty address removes the preference instead of storing "". This means
     * getEmailAddress returns null and sendEmail shows the no-address toast. commit writes
     * synchronously on the calling thread.
     */
    public static void saveEmailAddress(Context context, String address) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (address != null && address.length() > 0) {
            editor.putString(EMAILTOME_ADDRESS_PREF, address);
        } else {
            editor.remove(EMAILTOME_ADDRESS_PREF);
        }
        editor.commit();
    }

    public static String getEmailAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(EMAILTOME_ADDRESS_PREF, null);
    }

    /**
     * Only the presence of the EmailToMe map is checked. Its keys are not validated here.
     */
    public static boolean isEmailToMeEnabled(Context context) {
        return ConfigManager.getInstance().hashmapForKey(EMAIL_TO_ME_KEY) != null;
    }

    /**
     * Background names a drawable resource by name. A missing config or key, or an unknown name
     * (getIdentifier returns 0, then getDrawable throws), all end in null.
     */
    public static Drawable getBackgroundDrawable(Context context) {
        HashMap config = ConfigManager.getInstance().hashmapForKey(EmailToMeHelper.EMAIL_TO_ME_KEY);
        Drawable bgDrawable;
        try {
            String bg = config.get(EmailToMeHelper.EMAIL_TO_ME_BG_KEY).toString();
            Resources resources = context.getResources();
            bgDrawable = resources.getDrawable(resources.getIdentifier(bg, "drawable", context.getPackageName()));
        } catch (Exception e) {
            Log.w(TAG, "config problem", e);
            bgDrawable = null;
        }
        return bgDrawable;
    }

    /**
     * Returns -1 only when the config or key is missing. An unknown resource name still returns 0
     * from getIdentifier, so callers should treat both values as invalid.
     */
    public static int getSettingsButtonID(Context context) {
        HashMap config = ConfigManager.getInstance().hashmapForKey(EmailToMeHelper.EMAIL_TO_ME_KEY);
        int btnId;
        try {
            String btn = config.get(EmailToMeHelper.EMAIL_TO_ME_SETTINGS_BTN_KEY).toString();
            Resources resources = context.getResources();
            btnId = resources.getIdentifier(btn, "id", context.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "config problem", e);
            btnId = -1;
        }
        return btnId;
    }


    public static void sendEmail(Context context, String subject, String message) {
        String emailAddress = EmailToMeHelper.getEmailAddress(context);
        // Only null is checked, since saveEmailAddress never stores an empty string.
        if (emailAddress == null) {
            Toast.makeText(context, R.string.emailtome_no_address_error, Toast.LENGTH_LONG).show();
        } else {
            // EXTRA_TEXT below is HTML converted to a Spanned by Html.fromHtml,
            // so the intent is sent as text/html rather than plain text.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/html");
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
            // SavedItemsDAO calls this with the application context, so the chooser starts in a task of its own.
            context.startActivity(Intent.createChooser(i, context.getString(R.string.emailtome_chooser_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }


    /**
     * Sends an email about an article to the saved Email to Me address, using
     * the configured subject and body templates.
     * @param context context to use
     * @param articleTitle article title to use
     * @param articleUrl url of article, for link
     * @param articleExcerpt excerpt of article
     * @param sectionName context section name for possibly customized config
     */
    public static void sendEmail(Context context, String articleTitle, String articleUrl, String articleExcerpt, String sectionName) {
        // Config lookup order is Messages[sectionName], then Messages["Default"], then the root
        // map. Any failure, including a Messages value that is not a HashMap, is caught and
        // logged, and no email is sent.
        try {
            HashMap<?,?> rootConfig = ConfigManager.getInstance().hashmapForKey(EMAIL_TO_ME_KEY);
            if (rootConfig != null) {
                // first try to pull section-specific configs
                HashMap<?,?> messagesConfig = (HashMap<?,?>) rootConfig.get("Messages");
                HashMap<?,?> config;

                if (messagesConfig != null) {
                    config = (HashMap<?,?>) messagesConfig.get(sectionName);
                    if (config == null) {
                        // no config section for this section; fall back to default.
                        config = (HashMap<?,?>) messagesConfig.get(DEFAULT_KEY);

                        if (config == null) {
                            // even default didn't work.  Managed to have a "Messages"
                            // section with neither a specific nor a default configs; just
                            // fall back to top-level look
                            config = rootConfig;
                        }
                    }
                } else {
                    // No "Messages" key; we assume flat structure
                    config = rootConfig;
                }

                // Subject is required. A missing key throws here, lands in the outer catch, and
                // aborts the send. Body is optional and falls back to the template above.
                String subject = config.get("Subject").toString();
                String body = "<p>__TITLE__</p><p>__URL__</p><p>__EXCERPT__</p>";

                try {
                    body = config.get("Body").toString();

                } catch (NullPointerException e) {
                    // use default body value, do nothing.
                }

                // The subject gets the raw title because it is plain text. The HTML body gets the
                // encoded title, so "A & B" becomes "A &amp; B". A null title or URL makes replace
                // throw, and the send is aborted.
                subject = subject.replace("__TITLE__", articleTitle);

                // The URL is inserted unencoded, and __URL__, __LINK__ and @SHORTENED_URL@ all
                // receive the same value. A null excerpt becomes an empty string.
                body = body.replace("__TITLE__", TextUtils.htmlEncode(articleTitle))
                        .replace("__URL__", articleUrl)
                        .replace("__LINK__", articleUrl)
                        .replace("__EXCERPT__", (articleExcerpt == null) ? "" : TextUtils.htmlEncode(articleExcerpt))
                        .replace("@SHORTENED_URL@", articleUrl);

                sendEmail(context, subject, body);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error trying to share via email: ", e);
        }
    }

    /**
     * All four config keys and their resources must resolve. Any failure, including a button id
     * not found in the layout, returns null and shows no dialog.
     */
    public static Dialog showSaveMethodDialog(Context context,
                                              final View.OnClickListener sendListener,
                                              final View.OnClickListener saveListener,
                                              boolean enableSave) {
        Dialog dialog = null;
        HashMap config = ConfigManager.getInstance().hashmapForKey(EmailToMeHelper.EMAIL_TO_ME_KEY);
        try {
            String chooserLayout = config.get(EmailToMeHelper.EMAIL_TO_ME_CHOOSER_LAYOUT_KEY).toString();
            String sendBtn = config.get(EmailToMeHelper.EMAIL_TO_ME_SEND_BTN_KEY).toString();
            String saveBtn = config.get(EmailToMeHelper.EMAIL_TO_ME_SAVE_BTN_KEY).toString();
            String cancelBtn = config.get(EmailToMeHelper.EMAIL_TO_ME_CANCEL_BTN_KEY).toString();
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            int layoutResID = resources.getIdentifier(chooserLayout, "layout", packageName);
            int sendBtnId = resources.getIdentifier(sendBtn, "id", packageName);
            int saveBtnId = resources.getIdentifier(saveBtn, "id", packageName);
            int cancelBtnId = resources.getIdentifier(cancelBtn, "id", packageName);

            // show() is called only after every button is wired, so an exception part way through
            // never leaves a half-built dialog on screen.
            dialog = new Dialog(context);
            dialog.setContentView(layoutResID);

            dialog.setTitle(R.string.save_chooser_title);

            final Dialog dlg = dialog;
            View sendToMeBtn = dialog.findViewById(sendBtnId);
            sendToMeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's listener runs before the dialog is dismissed. sendListener must
                    // be non-null or the click throws.
                    sendListener.onClick(v);
                    dlg.dismiss();
                }
            });

            View saveBtnView = dialog.findViewById(saveBtnId);
            // When save is disabled, saveListener is never used and may be null.
            if (enableSave) {
                saveBtnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveListener.onClick(v);
                        dlg.dismiss();
                    }
                });
            } else {
                saveBtnView.setEnabled(false);
            }

            View cancelBtnView = dialog.findViewById(cancelBtnId);
            cancelBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Log.w(TAG, "config problem", e);
            dialog = null;
        }
        return dialog;
    }
}
