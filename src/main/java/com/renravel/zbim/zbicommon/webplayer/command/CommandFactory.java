/*
 * Turns an action name and an optional parameter string from the page into a Command. The
 * constructors store the action and parse the parameters into an argument map right away, so parse
 * errors surface from the constructor. Parsing is skipped when the parameters are null, empty or
 * the text undefined. getInstance then copies the action, arguments and context into a new Command
 * that shares the same map.
 */
package com.renravel.zbim.zbicommon.webplayer.command;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommandFactory {
    protected Context context;
    protected String action;
    protected HashMap<String, Object> arguments;

    protected static final String UTF_8 = "UTF-8";

    /**
     * Parsing runs first through the two-argument constructor, then the context is set; the
     * two-argument form on its own leaves the context null.
     */
    public CommandFactory(String actionStr, String jsonParams, Context context)
            throws UnsupportedEncodingException, IllegalStateException, JsonParseException {
        this(actionStr, jsonParams);
        this.context = context;
    }

    public CommandFactory(String actionStr, String jsonParams) throws UnsupportedEncodingException,
            IllegalStateException, JsonParseException {
        action = actionStr;

        // The literal text undefined counts as no parameters, just like null or an empty string,
        // and yields an empty map.
        if (jsonParams != null && !jsonParams.equals("") && !jsonParams.equals("undefined")) {
            parseJsonParams(jsonParams);
        } else {
            arguments = new HashMap<>(0);
        }
    }

    public CommandFactory(String actionStr) {
        action = actionStr;
        arguments = new HashMap<>(0);
    }

    public Command getInstance() {
        // The map is handed over by reference, so every Command from one factory shares it.
        Command commandInstance = new Command()
                .setAction(action)
                .setArguments(arguments)
                .setContext(context);
        return commandInstance;
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public Context getContext() {
        return context;
    }

    protected void parseJsonParams(String jsonStr) throws JsonSyntaxException,
            UnsupportedEncodingException {
        final Gson gson = new Gson();

        // The marker tests run on the raw string. Only these first two branches URL-decode before
        // parsing, and decoding also turns + into a space.
        if (jsonStr.contains("\"params\":")) {
            // Example: {"params":{"id":"7"}} stores key params mapped to the string {"id":"7"}.
            // Every top-level value must be an object of string values.
            final Map<String, Map<String, String>> listItems =
                    gson.fromJson(URLDecoder.decode(jsonStr, UTF_8),
                            new TypeToken<HashMap<String, HashMap<String, String>>>() {
                            }.getType());
            final Iterator<String> iterator = listItems.keySet().iterator();
            arguments = new HashMap<>();

            while (iterator.hasNext()) {
                final String key = iterator.next();
                arguments.put(key, gson.toJson(listItems.get(key)));
            }
        } else if (jsonStr.contains("\"args\":")) {
            // Example: {"args":["a","b"]} stores key args mapped to the JSON text ["a","b"]. Every
            // top-level value must be an array.
            final Map<String, Object[]> items =
                    gson.fromJson(URLDecoder.decode(jsonStr, UTF_8),
                            new TypeToken<HashMap<String, Object[]>>() {
                            }.getType());
            final Iterator<String> iterator = items.keySet().iterator();
            arguments = new HashMap<>();

            while (iterator.hasNext()) {
                final String key = iterator.next();
                arguments.put(key, gson.toJson(items.get(key)));
            }
        } else {
            final Type listType = new TypeToken<Map<String, Object>>() {
            }.getType();
            // Values stay as Gson parsed them, with nested objects as maps and numbers as Double,
            // so {"n":2} stores 2.0 under n.
            final Map<String, Object> naturalParams = gson.fromJson(jsonStr, listType);
            final Iterator<String> iterator = naturalParams.keySet().iterator();
            arguments = new HashMap<>();

            while (iterator.hasNext()) {
                final String key = iterator.next();
                arguments.put(key, (Object) naturalParams.get(key));
            }
        }
    }

}
