package com.ixlania.microcard.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This table uses its own authority, separate from ChildDbInfo, so each table is reached through a
 * different content URI root.
 */
public class GroupDbInfo {

    /**
     * This literal must stay equal to the authority segment of CONTENT_URI below, which repeats
     * it.
     */
    public static final String AUTHORITY = "com.ixlania.microcard.provider.GroupDbInfo";

    /**
     * GroupItems table
     *
     */
    public static final class GroupItems implements BaseColumns {
        // This class cannot be instantiated
        private GroupItems() {}

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse("content://com.ixlania.microcard.provider.GroupDbInfo/groupitems");


        /**
         * The MIME type for a CONTENT_URI directory of multiple groupitems.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.microcard.groupitem";


        /**
         * The MIME type for a CONTENT_URI of a single groupitem.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.microcard.groupitem";

        /**
         * Constants for the groupitems table
         */
        public static final String TABLE_NAME = "table_group";

        /**
         * The default order sorts on BaseColumns._id, not on this column.
         */
        public static final String group_name = "group_name";


        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "_id ASC";


    }
}
