/*
 * Holds one detail record and fills it from a cursor row. Each field starts at 0 or an empty
 * string, and it keeps that default whenever the cursor lacks the matching column.
 */
package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

public class ContentItemDetail
{
    public static final String COLUMN_ID            = "id";
    public static final String COLUMN_TIME          = "time";
    public static final String COLUMN_EXCERPT       = "excerpt";
    public static final String COLUMN_JUMP_URL      = "jump_url";
    public static final String COLUMN_HTML_FRAGMENT = "html_fragment";
    public static final String COLUMN_SOURCE        = "source";
    public static final String COLUMN_SOURCE_URL    = "source_url";
    public static final String COLUMN_IMAGE_URL     = "image_url";
    public static final String COLUMN_IMAGE_CAPTION = "image_caption";
    public static final String COLUMN_DURATION      = "duration";

    private static final String TAG = ContentItemDetail.class.getSimpleName();

    /**
     * These fields are public and mutable. Their initial values are what the no-argument
     * constructor leaves, and what any column absent from the cursor leaves.
     */
    public int    pk                = 0;
    public long   time              = 0;
    public String excerpt           = "";
    public String jump_url          = "";
    public String htmlFragment      = "";
    public String source            = "";
    public String sourceUrl         = "";
    public String imageUrl          = "";
    public String imageCaption      = "";
    public long   duration          = 0;

    public ContentItemDetail()
    {
    }

    /**
     * Stops on a null cursor with IllegalArgumentException and on a cursor with no rows with
     * SQLiteException. It reads the current row and never moves the cursor, so the caller must
     * position the cursor first. A row count above zero does not do that positioning.
     */
    public ContentItemDetail( SQLiteCursor c ) throws Exception
    {
        if( c == null )
            throw new IllegalArgumentException( "Cursor was null" );

        if( c.getCount() < 1 )
            throw new SQLiteException( "Empty cursor; no rows for detail" );

        int index;

        // getColumnIndex returns -1 for a missing column instead of throwing. Each absent column
        // therefore just keeps the field's default.
        index = c.getColumnIndex( COLUMN_ID );
        if( index != -1 )
            pk = c.getInt( index );

        index = c.getColumnIndex( COLUMN_TIME );
        if( index != -1 )
            time = c.getLong( index );

        index = c.getColumnIndex( COLUMN_EXCERPT );
        // A SQL NULL read through getString replaces the empty-string default with null.
        if( index != -1 )
            excerpt = c.getString( index );

        index = c.getColumnIndex( COLUMN_JUMP_URL );
        if( index != -1 )
            jump_url = c.getString( index );

        index = c.getColumnIndex( COLUMN_HTML_FRAGMENT );
        if( index != -1 )
            htmlFragment = c.getString( index );

        index = c.getColumnIndex( COLUMN_SOURCE );
        if( index != -1 )
            source = c.getString( index );

        index = c.getColumnIndex( COLUMN_SOURCE_URL );
        if( index != -1 )
            sourceUrl = c.getString( index );

        index = c.getColumnIndex( COLUMN_IMAGE_URL );
        if( index != -1 )
            imageUrl = c.getString( index );

        index = c.getColumnIndex( COLUMN_IMAGE_CAPTION );
        if( index != -1 )
            imageCaption = c.getString( index );

        index = c.getColumnIndex( COLUMN_DURATION );
        if( index != -1 )
            duration = c.getLong( index );

    } // ContentItemDetail (cursor)

} // ContentItemDetail
