/*
 * Content item that adds a summary, a publish date, an image URI and an author to ContentItem's
 * own state. It can be copied through the copy constructor or clone and passed between Android
 * components as a Parcelable. Parcel writing and reading handle the superclass fields first, then
 * these four in one fixed order.
 */
package com.renravel.zbim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

public class Article extends ContentItem {
    private String summary;
    private String publishDate;
    private URI imageURI;
    private String author;

    /**
     * Starts every field non-null, so getters return non-null values until a setter stores null.
     */
    public Article (){
        super();
        summary = "";
        publishDate = "";
        imageURI = URI.create("");
        author = "";
    }
    public Article(Article src){
        super(src);
        summary = src.summary;
        publishDate = src.publishDate;
        imageURI = src.imageURI;
        author = src.author;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value onto the wrong field.
     */
    protected Article(Parcel in){
        super(in);
        summary = in.readString();
        publishDate = in.readString();
        // The URI travels as a Serializable, hence the cast on read.
        imageURI = (URI) in.readSerializable();
        author = in.readString();
    }

    /**
     * Returns a copy made by the copy constructor rather than Object.clone, so no Cloneable check
     * applies and the declared exception is never thrown here.
     */
    @Override
    protected Article clone() throws CloneNotSupportedException{
        return new Article(this);
    }

    protected String getSummary() {
        return summary;
    }

    protected void setSummary(String summary) {
        this.summary = summary;
    }

    protected String getPublishDate() {
        return publishDate;
    }

    protected void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    protected URI getImageURI() {
        return imageURI;
    }

    protected void setImageURI(URI imageURI) {
        this.imageURI = imageURI;
    }

    protected String getAuthor() {
        return author;
    }

    protected void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(summary);
        out.writeString(publishDate);
        out.writeSerializable(imageURI);
        out.writeString(author);
    }


    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
