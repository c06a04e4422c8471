package com.renravel.snowreport.data;

import com.renravel.woven.ContentItem;

/**
 * @Brief AdContent item class to store some extra data
 * 
 * @How-to-use 
 *       This class is special class to store some extra data. 
 */

public class AdContentItem extends ContentItem
{
        /** section uid */
        public String sectionUID;
    
        /**
         *  @brief CTor
         *  @param sectionUID
         */
        public AdContentItem(String sectionUID)
        {
                // A null or empty section is rejected here, so every instance carries a non-empty
                // sectionUID from construction on.
                if(sectionUID == null || sectionUID.equals(""))
                        throw new RuntimeException("You must specify a valid section when creating an AdContentItem");
                this.sectionUID = sectionUID;
        }
}
