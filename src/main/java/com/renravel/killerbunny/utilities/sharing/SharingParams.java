package com.renravel.killerbunny.utilities.sharing;

/**
 * The texts of one share, as the web page gives them to NativeUICommand.share under "params".
 * The field names are the JSON keys.
 */
public class SharingParams {

    public String email_subject;
    public String url;
    public String email_message;
    public String twitter_message;
    public String facebook_message;
    public String facebook_image;
}
