package com.ixlania.microcard.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class ChildDbInfo {

    /**
     * This literal must stay equal to the authority segment of CONTENT_URI below, which repeats it
     * rather than building on it; changing one without the other splits them apart.
     */
    public static final String AUTHORITY = "com.ixlania.microcard.provider.ChildDbInfo";

    /**
     * ChildItems table
     *
     */
    public static final class ChildItems implements BaseColumns {
        // This class cannot be instantiated
        private ChildItems() {}

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse("content://com.ixlania.microcard.provider.ChildDbInfo/childitems");


        /**
         * The MIME type for a CONTENT_URI directory of multiple childitems.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.microcard.childitem";


        /**
         * The MIME type for a CONTENT_URI of a single childitem.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.microcard.childitem";

        /**
         * Constants for the childitems table
         */
        public static final String TABLE_NAME = "table_child";

        /**
         * These values are column names used as they are, and DEFAULT_SORT_ORDER repeats
         * "person_name" literally.
         */
        public static final String group_id = "group_id";

        public static final String user_name = "user_name";

        /**
         * Renaming this column also means editing DEFAULT_SORT_ORDER, which names it in plain
         * text.
         */
        public static final String person_name = "person_name";
        public static final String enterprise_name = "enterprise_name";

        public static final String photo = "photo";

        public static final String visit_url = "visit_url";


        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "person_name ASC";


    }
}
