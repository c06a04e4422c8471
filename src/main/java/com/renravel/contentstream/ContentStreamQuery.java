package com.renravel.contentstream;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the request path "p/<parents>" with optional "/m/<maximums>" and "/s/<sinces>" segments.
 * Each list is comma-separated in the order its ids were added, so the i-th maximum or since id
 * belongs to the i-th parent.
 */
public class ContentStreamQuery {

    private static final String SCHEME = "http";

    private Set<Integer> parentIds;

    private Set<Integer> maximumIds;

    private Set<Integer> sinceIds;

    public ContentStreamQuery() {
        parentIds = new LinkedHashSet<Integer>();
        maximumIds = new LinkedHashSet<Integer>();
        sinceIds = new LinkedHashSet<Integer>();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // With no parent ids the result is an empty string and the URL ends in "/".
        if (parentIds.size() < 1) {
            return builder.toString();
        }

        builder.append("p/");

        for (Integer i : parentIds) {
            builder.append(i);
            builder.append(",");
        }

        // delete any trailing comma
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }

        // A segment is written only when its set is as large as parentIds. Entries pair up by the
        // order they were added in. For example, parents {3,7} with maximums {499,120} give
        // "p/3,7/m/499,120".
        if (maximumIds.size() > 0 && maximumIds.size() == parentIds.size()) {
            builder.append("/m/");

            for (Integer i : maximumIds) {
                builder.append(i);
                builder.append(",");
            }

            // delete any trailing comma
            if (builder.charAt(builder.length() - 1) == ',') {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        if (sinceIds.size() > 0 && sinceIds.size() == parentIds.size()) {
            builder.append("/s/");

            for (Integer i : sinceIds) {
                builder.append(i);
                builder.append(",");
            }

            // delete any trailing comma
            if (builder.charAt(builder.length() - 1) == ',') {
                builder.deleteCharAt(builder.length() - 1);
            }

        }

        return builder.toString();
    }

    public URI getRequestURI(String serviceUrl) throws URISyntaxException {
        // URI.create throws IllegalArgumentException rather than URISyntaxException on malformed
        // input.
        URI temp = URI.create(serviceUrl + "/" + this.toString());
        return temp;
    }

    public Set<Integer> getParentIds() {
        return parentIds;
    }

    public ContentStreamQuery setParentIds(TreeSet<Integer> parentIds) {
        this.parentIds = parentIds;
        return this;
    }

    public ContentStreamQuery addParentId(Integer parentId) {
        this.parentIds.add(parentId);
        return this;
    }

    public Set<Integer> getMaximumIds() {
        return maximumIds;
    }

    public ContentStreamQuery setMaximumIds(TreeSet<Integer> maximumIds) {
        this.maximumIds = maximumIds;
        return this;
    }

    public ContentStreamQuery addMaximumId(Integer maximumId) {
        this.maximumIds.add(maximumId);
        return this;
    }

    public Set<Integer> getSinceIds() {
        return sinceIds;
    }

    public ContentStreamQuery setSinceIds(TreeSet<Integer> sinceIds) {
        this.sinceIds = sinceIds;
        return this;
    }

    public ContentStreamQuery addSinceId(Integer sinceId) {
        this.sinceIds.add(sinceId);
        return this;
    }

}
