package com.renravel.cloudsearch;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the parameters for an AWS CloudSearch query.
 * 
 */
public class SearchQuery {

    // Static final constants
    private static final String TAG = SearchQuery.class.getSimpleName();
    /**
     * API version string placed as a path segment between the endpoint and "/search" in
     * getRequestURI.
     */
    private static final String AWS_CS_VERSION = "2011-02-01";

    // Constant -- available return fields
    public static String RETURN_FIELD_TITLE = "title";
    public static String RETURN_FIELD_HTML_FRAGMENT = "html_fragment";
    public static String RETURN_FIELD_SUBTITLE = "subtitle";
    public static String RETURN_FIELD_TAGS = "tags";
    public static String RETURN_FIELD_KEYWORDS = "keywords";
    public static String RETURN_FIELD_PUB_DATE = "pub_date";
    public static String RETURN_FIELD_DATA = "data";
    public static String RETURN_FIELD_RESOURCES = "resources";
    public static String RETURN_FIELD_DIGEST = "digest";
    public static String RETURN_FIELD_APP_GEN_ID = "app_gen_id";
    /**
     * Holds the same value as RETURN_FIELD_DATA, so adding both requests the "data" field twice.
     */
    public static String RETURN_FIELD_EXTRA_DATA = "data";
    public static String RETURN_FIELD_ICON_URL = "icon_url";
    public static String RETURN_FIELD_EXCERPT = "excerpt";
    public static String RETURN_FIELD_DURATION = "duration";
    public static String RETURN_FIELD_SOURCE = "source";
    public static String RETURN_FIELD_SOURCE_URL = "source_url";
    public static String RETURN_FIELD_IMAGE_CAPTION = "image_caption";
    public static String RETURN_FIELD_IMAGE_URL = "image_url";
    public static String RETURN_FIELD_OVERFLOW_URL = "overflow_url";

    // Fields
    protected String terms;
    protected int start = 0;
    protected int size = 100;
    protected List<String> returnFields = new ArrayList<String>();

    // --------------------------------------
    // Getters and setters
    // --------------------------------------

    public String getTerms() {
        return terms;
    }

    public SearchQuery setTerms(String terms) {
        // Null passes through untrimmed, but toString encodes terms, so terms must be non-null
        // before toString or getRequestURI is called.
        this.terms = terms != null ? terms.trim() : terms;
        return this;
    }

    public int getStart() {
        return start;
    }

    public SearchQuery setStart(int start) {
        this.start = start;
        return this;
    }

    public int getSize() {
        return size;
    }

    public SearchQuery setSize(int size) {
        this.size = size;
        return this;
    }

    public List<String> getReturnFields() {
        return returnFields;
    }

    public SearchQuery setReturnFields(List<String> returnFields) {
        // The given list is stored, not copied: later addReturnField calls change the caller's
        // list, and null here makes addReturnField and toString throw.
        this.returnFields = returnFields;
        return this;
    }

    public SearchQuery addReturnField(String returnField) {
        this.returnFields.add(returnField);
        return this;
    }

    // --------------------------------------
    // Factory method
    // --------------------------------------

    /**
     * Creates a new SearchQuery object from the query string passed in using CloudSearch format and
     * parameters.
     * 
     * @param qString
     *            ampersand-delimited query string
     * @return the parsed query, or null if no "q" parameter was present
     */
    public static SearchQuery fromString(String qString) {
        SearchQuery result = null;
        // The terms are URL-decoded, as toString encoded them; the other values are numbers or names.
        String[] params = qString.split("&");

        if (params.length >= 1) {
            boolean isValid = false;
            result = new SearchQuery();

            for (String param : params) {
                // Keys match by prefix, so any parameter beginning with "q" sets terms, and a
                // later match replaces an earlier one; "q=shoes" gives "shoes".
                if (param.startsWith("q")) {
                    result.setTerms(URLDecoder.decode(param.substring(param.indexOf("=") + 1)));
                    isValid = true;
                }

                if (param.startsWith("size")) {
                    // A value that is not a number throws NumberFormatException out of this
                    // method.
                    result.setSize(Integer.parseInt(param.substring(param.indexOf("=") + 1)));
                }

                if (param.startsWith("start")) {
                    result.setStart(Integer.parseInt(param.substring(param.indexOf("=") + 1)));
                }

                if (param.startsWith("return-fields")) {
                    // "return-fields=title,tags" adds "title" and "tags", appended after any
                    // fields already present.
                    String[] fields = param.substring(param.indexOf("=") + 1).split(",");
                    for (String field : fields) {
                        result.addReturnField(field);
                    }
                }
            }

            // Without a "q" parameter the whole query is dropped, even if size, start or fields
            // were parsed.
            if (!isValid) {
                result = null;
            }
        }

        return result;
    }

    // --------------------------------------
    // output & utility methods
    // --------------------------------------

    /**
     * Returns an ampersand-delimited string containing the relevant query info.
     */
    @Override
    public String toString() {
        StringBuilder params = new StringBuilder();
        try {
            // UTF-8 is always supported by Java, so the fallback to the platform-default encoder
            // is not reached in practice.
            params.append("q=" + URLEncoder.encode(terms, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            params.append("q=" + URLEncoder.encode(terms));
        }
        params.append("&size=" + size);
        params.append("&start=" + start);
        if (returnFields.size() > 0) {
            params.append("&return-fields=");
            for (String field : returnFields) {
                params.append(field + ",");
            }
            // Removes the trailing comma, giving e.g.
            // "q=red+shoes&size=100&start=0&return-fields=title,tags".
            params.replace(params.lastIndexOf(","), params.length(), "");
        }

        return params.toString();
    }

    /**
     * Retrieves the HTTP-formatted query for the current SearchQuery object.
     * 
     * @param cloudSearchEndpoint
     *            endpoint to use to query
     * @return relevant HTTP URL to query CloudSearch
     * @throws URISyntaxException
     *             if the resulting URL is malformed
     */
    public URI getRequestURI(String cloudSearchEndpoint) throws URISyntaxException {
        // The endpoint needs a scheme for new URL to parse it, and a trailing slash on it would
        // give "//" before the version.
        String fullUrl = cloudSearchEndpoint + "/" + AWS_CS_VERSION + "/search?" + toString();
        URI uri;

        URL url;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            // Rewrapped so callers handle a single checked exception type.
            throw new URISyntaxException(fullUrl, e.getMessage());
        }

        // The query is already encoded, so it is kept as it is.
        uri = url.toURI();

        return uri;
    }

}
