/*
 * Detail screen that loads its layout, wires the WebView and flipper into the base class, and
 * opens the article whose primary key arrives in the EXTRA_CONTENT_ID extra. It also shows that
 * item's parent title as a header.
 */
package com.renravel.woven;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renravel.corelib.R;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;

public abstract class GenericDetailActivity extends ContentItemDetailActivity {

	protected static final String TAG = "GenericDetailActivity";
	public static final String EXTRA_HEADER_ID = "extraHeaderId";
	public static final String EXTRA_CONTENT_ID = "extraContentId";

    /**
     * Searches the static article list linearly for the matching primary key, so the list must
     * already be set when a content id is passed. Without the extra, no article is loaded.
     */
    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        setContentView(R.layout.contentitemdetail);
        setWebContentView((WebView) findViewById(R.id.contentItemDetailView));
        setViewFlipper((ViewFlipper) findViewById(R.id.contentFlipper));

        int position = -1;
        int contentId = getIntent().getIntExtra(EXTRA_CONTENT_ID, -1);
        if(contentId != -1) {
            for(int i = 0, l = articles.size();i<l;i++) {
                if(contentId == articles.get(i).getPrimaryKey()) {
                    position = i;
                    break;
                }
            }
            if(position != -1) {
            	setPosition(position);
            }
            
            TextView title = (TextView)findViewById(R.id.detailTitle);
            ContentItem parent = ContentItemDAO.getInstance().findParent(item, ((RenravelApplicationBase) getApplication()).getDatabaseManager());
            title.setText(parent.getTitle());
            Log.d(TAG, "Extra data:"+parent.getExtraData());
        }
    }    
    
    /**
     * An overload, not an override: the parameters are in the other order. It throws for a null
     * detail, formats this.item, and puts detail.pk in the error page.
     */
    protected void setDetail(ContentItemDetail detail, WebView view) {
        if(detail == null) {
            Log.e(TAG, "Null detail object passed to setDetail");
            throw new NullPointerException("The detail parameter cannot be NULL");

        }
        try {
            this.detail = detail;
            ContentDatabaseManager databaseMgr = (ContentDatabaseManager) ((RenravelApplicationBase)getApplication()).getDatabaseManager();
            Formatter fmtr = new DefaultArticleFormatter(databaseMgr);
            fmtr.formatView(view, this.item);
        } catch (Exception e) {
            view.loadData(String.format(ERROR_MSG, detail.pk), "text/html", "utf-8");
            Log.d(TAG, "Problem loading detail", e);
        }
    } 
}
