/*
 * Holds one content resource's fields and tag names, and carries them between Android components
 * as a Parcelable. writeToParcel writes every field in a fixed order, and CREATOR calls the Parcel
 * constructor, which reads them back in that same order. The copy constructor duplicates an item
 * in memory. The URIs travel as Java-serialized objects, while strings, byte arrays and longs use
 * Parcel's own writers. The getters and setters pass the stored references out and in unchanged,
 * so callers share the byte arrays and the tag list with the item.
 */
package com.renravel.zbim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.ArrayList;

/**
 * One row of the content DB's resources table (a hub, channel, article, asset or external asset)
 * together with the names of the tags attached to it through resources_tags.
 * Fields that were never set stay null, except the tag list, which is never null.
 */
public class ContentItem implements Parcelable {
    private String id;
    /**
     * java.net.URI is Serializable, which is how writeToParcel can put it in a Parcel with
     * writeSerializable.
     */
    private URI uri;
    private String originalUrl;
    private URI deeplinkUri;
    private String hub;
    private String channel;
    private String article;
    private String brand;
    private String resourceType;
    private String mimeType;
    private String title;
    /**
     * May be null; writeByteArray and createByteArray carry a null array through a parcel as null.
     */
    private byte[] content;
    private byte[] partialContent;
    private byte[] widgetContent;
    private String widgetType;
    /**
     * Primitive fields start at 0 rather than null when never set, so a 0 here cannot be told
     * apart from an explicit 0.
     */
    private long position;
    private long createdAt;
    /**
     * Initialized at declaration so that the no-argument constructor also yields a non-null list.
     */
    private ArrayList<String> tags = new ArrayList<String>();

    public ContentItem() {
    }

    /**
     * Copies the fields by reference, except the tag list, which gets its own list so that
     * addTag on the copy does not change the source.
     */
    public ContentItem(ContentItem src) {
        id = src.id;
        uri = src.uri;
        originalUrl = src.originalUrl;
        deeplinkUri = src.deeplinkUri;
        hub = src.hub;
        channel = src.channel;
        article = src.article;
        brand = src.brand;
        resourceType = src.resourceType;
        mimeType = src.mimeType;
        title = src.title;
        // The three byte arrays are shared, so writing into one through a getter changes both
        // items.
        content = src.content;
        partialContent = src.partialContent;
        widgetContent = src.widgetContent;
        widgetType = src.widgetType;
        position = src.position;
        createdAt = src.createdAt;
        tags = new ArrayList<String>(src.tags);
    }

    /**
     * The order must match writeToParcel.
     */
    protected ContentItem(Parcel in) {
        id = in.readString();
        // readSerializable returns Serializable, hence the cast; a null written by
        // writeSerializable reads back as null.
        uri = (URI) in.readSerializable();
        originalUrl = in.readString();
        deeplinkUri = (URI) in.readSerializable();
        hub = in.readString();
        channel = in.readString();
        article = in.readString();
        brand = in.readString();
        resourceType = in.readString();
        mimeType = in.readString();
        title = in.readString();
        // Returns null when a null array was written, so unset content stays null after the round
        // trip.
        content = in.createByteArray();
        partialContent = in.createByteArray();
        widgetContent = in.createByteArray();
        widgetType = in.readString();
        position = in.readLong();
        createdAt = in.readLong();
        // createStringArrayList gives null when a null list was written; the check below keeps the
        // non-null tag list rule for any incoming parcel.
        tags = in.createStringArrayList();
        if (tags == null) {
            tags = new ArrayList<String>();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public URI getDeeplinkUri() {
        return deeplinkUri;
    }

    public void setDeeplinkUri(URI deeplinkUri) {
        this.deeplinkUri = deeplinkUri;
    }

    public String getHub() {
        return hub;
    }

    public void setHub(String hub) {
        this.hub = hub;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getPartialContent() {
        return partialContent;
    }

    public void setPartialContent(byte[] partialContent) {
        this.partialContent = partialContent;
    }

    public byte[] getWidgetContent() {
        return widgetContent;
    }

    public void setWidgetContent(byte[] widgetContent) {
        this.widgetContent = widgetContent;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The live list: addTag appends to it. Never null.
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * Tags are neither deduplicated nor checked: adding "ski" twice gives ["ski", "ski"], and a
     * null tag is stored as null.
     */
    public void addTag(String tag) {
        tags.add(tag);
    }

    @Override
    public String toString() {
        // Leaves out originalUrl, deeplinkUri, brand, createdAt and the three byte arrays; tags
        // prints through ArrayList.toString, for example [news, local].
        return "ContentItem{id=" + id
                + ", uri=" + uri
                + ", resourceType=" + resourceType
                + ", title=" + title
                + ", hub=" + hub
                + ", channel=" + channel
                + ", article=" + article
                + ", position=" + position
                + ", mimeType=" + mimeType
                + ", widgetType=" + widgetType
                + ", tags=" + tags + "}";
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Any new field must be written here and read in the Parcel constructor at the same
        // position, or every later field reads the wrong bytes.
        out.writeString(id);
        out.writeSerializable(uri);
        out.writeString(originalUrl);
        out.writeSerializable(deeplinkUri);
        out.writeString(hub);
        out.writeString(channel);
        out.writeString(article);
        out.writeString(brand);
        out.writeString(resourceType);
        out.writeString(mimeType);
        out.writeString(title);
        out.writeByteArray(content);
        out.writeByteArray(partialContent);
        out.writeByteArray(widgetContent);
        out.writeString(widgetType);
        out.writeLong(position);
        out.writeLong(createdAt);
        // Writes the list size and then each string, which createStringArrayList reads back in
        // that order.
        out.writeStringList(tags);
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, so the
     * name must stay.
     */
    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            // The returned array holds only nulls; Parcel fills it with items made by
            // createFromParcel.
            return new ContentItem[size];
        }
    };
}
