/*
 * Models one row of a content table as a mutable object. The cursor constructor copies each known
 * column from the cursor's current row, and plain getters and setters expose the fields to the
 * rest of the app. The parent item and the detail record are loaded only as integer keys. Their
 * objects start null and are attached later through setParent and setDetail, which leave the key
 * fields untouched. A DatabaseManager can be attached through its setter, but no method here calls
 * it.
 */
package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DatabaseManager;

import java.util.Date;

public class ContentItem
{
    /**
     * Column names looked up by the cursor constructor. A name that does not match the table's
     * column exactly makes that field fall back to its default, with no error raised.
     */
    protected static final String CI_COLUMN_ID                  = "id";
    protected static final String CI_COLUMN_PARENT_FK           = "parent_fk";
    protected static final String CI_COLUMN_DETAIL_FK           = "detail_fk";
    protected static final String CI_COLUMN_COMPONENT_NAME      = "component_name";
    protected static final String CI_COLUMN_COMPONENT_TYPE      = "component_type";
    protected static final String CI_COLUMN_APP_UNIQUE_KEY      = "app_unique_key";
    protected static final String CI_COLUMN_TITLE               = "title";
    protected static final String CI_COLUMN_SUBTITLE            = "subtitle";
    protected static final String CI_COLUMN_ICON_URL            = "icon_url";
    protected static final String CI_COLUMN_ICON_DATA           = "icon_data";
    protected static final String CI_COLUMN_DISPLAY_ORDER       = "display_order";
    protected static final String CI_COLUMN_PUB_DATE            = "pub_date";
    protected static final String CI_COLUMN_SORT_METHOD         = "sort_method";
    protected static final String CI_COLUMN_EXTRA_DATA          = "extra_data";
    protected static final String CI_COLUMN_TAGS                = "tags";
    protected static final String CI_COLUMN_KEYWORDS            = "keywords";
    protected static final String CI_COLUMN_DIGEST              = "digest";
    protected static final String CI_COLUMN_DATABASE_URL        = "database_url";

    private static final String TAG = ContentItem.class.getSimpleName();

    // database fields
    protected int pk;
    /**
     * Key of the parent row, or 0 when the cursor has no such column. It is stored apart from
     * parent, so setting one never updates the other.
     */
    protected int parent_fk;
    protected ContentItem parent;
    /**
     * Key of the detail row, or 0 when the column is absent. Like parent_fk, it is independent of
     * the detail object.
     */
    protected int detail_fk;
    protected ContentItemDetail detail;
    protected String componentName;
    protected String componentType;

    protected String appUniqueKey;
    protected String title;
    protected String subtitle;
    protected String iconUrl;
    protected String iconData;
    protected int displayOrder;
    /**
     * Publication time in seconds, since getPubDateAsDate multiplies it by 1000. It is -1 when the
     * cursor lacks the column.
     */
    protected long pubDate;
    protected int sortMethod;
    protected String extraData;
    protected String tags;
    protected String keywords;
    protected String digest;
    protected String databaseUrl;

    // list view stuff
    public int listItemType = 0;

    // connection to datamanager
    protected DatabaseManager databaseManager;

    /**
     * Leaves every field at its Java default of 0 or null. The cursor constructor differs, because
     * it gives several missing string columns an empty string.
     */
    public ContentItem()
    {
    }

    /**
     * Reads whichever row the cursor already points at and never moves the cursor. Each column has
     * its own try block. A missing column, or a read that fails because the cursor is not on a
     * row, only sets that one field to its default, and the remaining columns still load. The
     * catch blocks supply those defaults.
     */
    public ContentItem( SQLiteCursor cursor )
    {
        int index;
        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_ID );
            pk = cursor.getInt( index );
        }
        catch( Exception e )
        {
            pk = 0;
        }
        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_PARENT_FK );
            parent_fk = cursor.getInt( index );
        }
        catch( Exception e )
        {
            parent_fk = 0;
        }
        // Only the parent's key is read here, and the object stays null until setParent is called.
        parent = null;
        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_DETAIL_FK );
            detail_fk = cursor.getInt( index );
        }
        catch( Exception e )
        {
            detail_fk = 0;
        }
        // The detail record is not loaded here. Callers attach it with setDetail.
        detail = null;
        try
        {
            // Missing text columns split into two groups. The component fields, tags, keywords,
            // digest and databaseUrl default to null. appUniqueKey, title, subtitle, the icon
            // fields and extraData default to an empty string. Callers reading these fields must
            // handle both null and the empty string.
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_COMPONENT_NAME );
            componentName = ( index == -1 ? null : cursor.getString( index ) );
        }
        catch( Exception e )
        {
            componentName = null;
        }
        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_COMPONENT_TYPE );
            componentType = ( index == -1 ? null : cursor.getString( index ) );
        }
        catch( Exception e )
        {
            componentType = null;
        }

        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_APP_UNIQUE_KEY);
            appUniqueKey = cursor.getString(index);
        }
        catch (Exception e)
        {
            appUniqueKey = "";
        }

        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_TITLE);
            title = cursor.getString(index);
        }
        catch (Exception e)
        {
            title = "";
        }
        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_SUBTITLE);
            subtitle = cursor.getString(index);
        }
        catch (Exception e)
        {
            subtitle = "";
        }
        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_ICON_URL);
            iconUrl = cursor.getString(index);
        }
        catch (Exception e)
        {
            iconUrl = "";
        }
        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_ICON_DATA);
            iconData = cursor.getString(index);
        }
        catch (Exception e)
        {
            iconData = "";
        }
        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_DISPLAY_ORDER);
            displayOrder = cursor.getInt(index);
        }
        catch (Exception e)
        {
            displayOrder = 0;
        }

        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_PUB_DATE );
            pubDate = cursor.getLong( index );
        }
        catch( Exception e )
        {
            // The value -1 marks a missing column. getPubDateAsDate turns it into a Date one
            // second before the epoch, not into null.
            pubDate = -1L;
        }

        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_SORT_METHOD );
            sortMethod = cursor.getInt( index );
        }
        catch( Exception e )
        {
            sortMethod = 0;
        }

        try
        {
            index = cursor.getColumnIndexOrThrow(CI_COLUMN_EXTRA_DATA);
            // Reads the column as bytes and decodes them with the platform's default charset. A
            // SQL NULL gives null here, while a missing column gives an empty string in the catch
            // below.
            byte[] data = cursor.getBlob(index);
            extraData = data != null ? new String(data) : null;
        }
        catch (Exception e)
        {
            extraData = "";
        }
        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_TAGS );
            tags = ( index == -1 ? null : cursor.getString( index ) );
        }
        catch( Exception e )
        {
            tags = null;
        }

        try
        {
            index = cursor.getColumnIndexOrThrow( CI_COLUMN_KEYWORDS );
            keywords = ( index == -1 ? null : cursor.getString( index ) );
        }
        catch( Exception e )
        {
            keywords = null;
        }

            try
            {
                index = cursor.getColumnIndexOrThrow( CI_COLUMN_DIGEST );
                digest = ( index == -1 ? null : cursor.getString( index ) );
            }
            catch( Exception e )
            {
                digest = null;
            }

            try
            {
                index = cursor.getColumnIndexOrThrow( CI_COLUMN_DATABASE_URL );
                databaseUrl = ( index == -1 ? null : cursor.getString( index ) );
            }
            catch( Exception e )
            {
                databaseUrl = null;
            }

    } // ContentItem

    /**
     * Returns 0 if the row had no id column, or if the no-argument constructor was used and setPk
     * was never called.
     */
    public int getPrimaryKey()
    {
        return pk;
    }

    public int getParentFk()
    {
        return parent_fk;
    }
    /**
     * Changes only the key. A parent object set earlier is kept as it is.
     */
    public void setParentFk( int id )
    {
        parent_fk = id;
    }

    /**
     * Does not update parent_fk, so the key and the object can disagree when callers set only one
     * of them.
     */
    public void setParent( ContentItem item )
    {
        parent = item;
    }

    public int getDetailFk()
    {
        return detail_fk;
    }

    public String getAppUniqueKey( )
    {
        return appUniqueKey;
    }
    public String getTitle()
    {
        return title;
    }
    public String getSubtitle()
    {
        return subtitle;
    }
    public String getIconUrl()
    {
        return iconUrl;
    }
    public String getIconData()
    {
        return iconData;
    }
    public String getTags()
    {
        return tags;
    }
    public String getKeywords()
    {
        return keywords;
    }
    public String getDatabaseUrl()
    {
        return databaseUrl;
    }


    public String getExtraData( )
    {
        return extraData;
    }
    public int getDisplayOrder( )
    {
        return displayOrder;
    }
    public String getDigest()
    {
        return digest;
    }
    public void setDigest(String digest)
    {
        this.digest = digest;
    }

    /**
     * Getter and Setter for the Component Name
     */
    public String getComponentName()
    {
        return componentName;
    }
    public void setComponentName( String componentName )
    {
        this.componentName = componentName;
    }

    /**
     * Getter and Setter for the Component Type
     */
    public String getComponentType()
    {
        return componentType;
    }
    public void setComponentType( String componentType )
    {
        this.componentType = componentType;
    }

    /**
     * To get the parent Item
     */
    public ContentItem getParent()
    {
        return parent;
    }
    public ContentItemDetail getDetail()
    {
        return detail;
    }

    public int getListItemType( )
    {
        return listItemType;
    }

    /**
     * Null unless setDatabaseManager was called, because neither constructor sets it.
     */
    public DatabaseManager getDatabaseManager()
    {
        return databaseManager;
    }

    // Setters for these attributes

    public void setPk( int pk )
    {

        this.pk = pk;
    }

    /**
     * Does not update detail_fk, which stays at whatever the cursor or setDetailFk gave it.
     */
    public void setDetail( ContentItemDetail detail )
    {

        this.detail = detail;
    }

    public void setAppUniqueKey( String appUniqueKey )
    {

        this.appUniqueKey = appUniqueKey;
    }

    public void setTitle( String title )
    {

        this.title = title;
    }

    public void setSubtitle( String subtitle )
    {

        this.subtitle = subtitle;
    }

    public void setIconUrl( String iconUrl )
    {

        this.iconUrl = iconUrl;
    }

    public void setIconData( String iconData )
    {

        this.iconData = iconData;
    }

    public void setDisplayOrder( int displayOrder )
    {

        this.displayOrder = displayOrder;
    }

    public void setExtraData( String extraData )
    {

        this.extraData = extraData;
    }

    public void setTags( String tags )
    {

        this.tags = tags;
    }

    public void setKeywords( String keywords )
    {

        this.keywords = keywords;
    }

    public void setDatabaseUrl( String database_url )
    {

        this.databaseUrl = database_url;
    }



    /**
     * No unit is checked. The value must be in seconds for getPubDateAsDate to give the right
     * moment.
     */
    public void setPubDate( long date )
    {
        this.pubDate = date;
    }
    public long getPubDate( )
    {
        return pubDate;
    }
    /**
     * Treats pubDate as seconds since the epoch. For example, a pubDate of 86400 becomes
     * 86,400,000 milliseconds, which is one day after the epoch.
     */
    public Date getPubDateAsDate( )
    {
        return new Date( pubDate * 1000L );
    }

    public int getSortMethod( )
    {
        return sortMethod;
    }
    public void setSortMethod( int method )
    {
        this.sortMethod = method;
    }

    /**
     * listItemType is a public field, so other code can also change it without going through this
     * setter.
     */
    public void setListItemType( int type )
    {
        this.listItemType = type;
    }
    public void setDatabaseManager( DatabaseManager databaseManager )
    {
        this.databaseManager = databaseManager;
    }

    /**
     * A null id leaves the current key as it is instead of failing on unboxing. For example,
     * setDetailFk(null) after setDetailFk(7) keeps 7. Like setDetail, it never touches the other
     * half of the key and object pair.
     */
    public void setDetailFk( Integer id )
    {
        if( id != null )
            detail_fk = id;
    }


};
