package com.renravel.zbi.webplayer.command;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renravel.zbi.utilities.NaturalDeserializer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The CommandFactory is the controller that
 * takes a request and builds a proper Command
 * Command Flow Pattern used on a request to execute a command:
 * 1. Create CommandFactory with the request and Context
 * 2. Instantiate Command and execute()
 */
public class CommandFactory {
    /**
     * Charset for URLDecoder, which is applied only in the "params" and "args" branches.
     */
    protected static final String UTF_8 = "UTF-8";
    protected String action;
    protected HashMap<String, Object> arguments;
    protected Context context;

    /**
     * allows the CommandFactory to parse a request and Context to create
     * a instance of a Command to execute
     *
     * @param request    The requested action
     * @param jsonParams json string in form of: {"key":"value"},"" or "undefined",empty arguments are treated the same in this getInstance method
     * @param context    Context representing activity requesting command
     * @throws java.io.UnsupportedEncodingException
     */
    public CommandFactory(String request, String jsonParams, Context context)
            throws UnsupportedEncodingException, IllegalStateException, JsonParseException {
        this(request, jsonParams);
        this.context = context;
    }

    /**
     * allows the CommandFactory to parse a request and create
     * a getInstance of a Command to execute
     *
     * @param request    The requested action
     * @param jsonParams json string in form of: {"key":"value"},"" or "undefined",empty arguments are treated the same in this getInstance method
     * @throws java.io.UnsupportedEncodingException
     */
    public CommandFactory(String request, String jsonParams)
            throws UnsupportedEncodingException, IllegalStateException, JsonParseException {
        this.action = request;
        // A null, empty or "undefined" value gives an empty map rather than null, so commands can
        // always read the arguments.
        if ( (null == jsonParams) || (jsonParams.equals("")) || (jsonParams.equals("undefined")) ) {
            this.arguments = new HashMap<String, Object>(0);
        } else {
            // Any other string must be valid JSON, or the Gson parse exception propagates out of
            // the constructor.
            parseJsonParams(jsonParams);
        }
    }

    /**
     * allows the CommandFactory to take an action to create
     * a getInstance of a Command to execute
     *
     * @param action The action to execute
     */
    public CommandFactory(String action) {
        // No context is set here, so the Command built from this factory carries a null context.
        this.action = action;
        this.arguments = new HashMap<>(0);
    }

    /**
     * Will return the Command after it has been created
     *
     * @return the Command object to be executed
     */
    public Command getInstance() {
        // The arguments map is passed by reference, not copied, so changes a command makes to it
        // show through getArguments().
        return new Command()
                .setAction(action)
                .setArguments(arguments)
                .setContext(context);
    }

    /**
     * Will return the action of this command, accessible prior to execution
     *
     * @return a String representing the action of this command
     */
    @SuppressWarnings("unused")
    public String getAction() {
        return action;
    }

    /**
     * Will return the arguments of this command, accessible prior to execution
     *
     * @return a Map of the arguments passed in on this command
     */
    @SuppressWarnings("unused")
    public Map<String, Object> getArguments() {
        return arguments;
    }

    /**
     * Will return the Context that this CommandFactory was assigned
     *
     * @return The context you provided this command originally
     */
    @SuppressWarnings("unused")
    public Context getContext() {
        return context;
    }

    /**
     * The shape is picked by substring on the raw, undecoded text. "params" wins over "args". A
     * percent-encoded quote does not match either check and falls through to the generic branch,
     * which does no URL decoding.
     */
    protected void parseJsonParams(String jsonParams) throws JsonSyntaxException, UnsupportedEncodingException {

        Gson gson = new Gson();

        // The Command factory's approach for loading action arguments from various JSON sources (lower case is generic)
        if (jsonParams.contains("\"params\":")) {
            // Every top-level value must be an object of string values. Each is stored
            // re-serialized as a JSON string, e.g. {"params":{"id":"7"}} stores "params" as the
            // string {"id":"7"}.
            Map<String, Map<String, String>> listItems = gson.fromJson(URLDecoder.decode(jsonParams, UTF_8), new TypeToken<HashMap<String, HashMap<String, String>>>(){}.getType());
            Iterator<String> iterator = listItems.keySet().iterator();
            arguments = new HashMap<>();

            while (iterator.hasNext()) {
                String key = iterator.next();
                arguments.put(key, gson.toJson(listItems.get(key)));
            }
        } else if (jsonParams.contains("\"args\":")) {
            // Every top-level value must be a JSON array, stored re-serialized as a string.
            // Untyped numbers come back as doubles, e.g. {"args":[1,"a"]} stores "args" as
            // [1.0,"a"].
            Map<String, Object []> items = gson.fromJson(URLDecoder.decode(jsonParams, UTF_8), new TypeToken<HashMap<String, Object[]>>(){}.getType());

            Iterator<String> iterator = items.keySet().iterator();
            arguments = new HashMap<>();

            while (iterator.hasNext()) {
                String key = iterator.next();
                arguments.put(key, gson.toJson(items.get(key)));
            }
        } else {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());

            Gson naturalGson = gsonBuilder.create();

            // The unchecked cast needs a JSON object at the top level; values are kept as the
            // deserialized objects, not as JSON strings.
            Map<String, Object> natural = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, jsonParams);
            Iterator<String> iterator = natural.keySet().iterator();
            arguments = new HashMap<>();

            while (iterator.hasNext()) {
                String key = iterator.next();
                arguments.put(key, natural.get(key));
            }
        }
    }
}
