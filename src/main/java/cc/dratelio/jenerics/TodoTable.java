/*
 * Collects the database table and column names, map keys and drawable ids as shared constants, so
 * that query code and UI code use the same spellings. The two arrays group the paired id columns
 * in a fixed order.
 */
package cc.dratelio.jenerics;

/**
 * Database table and column names
 */
public class TodoTable {
    // Database table (NEVER!! change)
    public static final String TABLE_TODO = "pillow3";
    /**
     * Further table names, kept next to TABLE_TODO.
     */
    public static final String TABLE_NAME = "pillowuser";
    public static final String VERSION_DB = "version";
    public static final String JENERIC_TABLE = "jeneric_table";

    // Table columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JENERIC_ID2 = "jeneric_id2";
    public static final String COLUMN_JENERIC_ID1 = "jeneric_id1";
    public static final String COLUMN_ID2 = "id2";
    public static final String COLUMN_ID1 = "id1";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TITLE_BIG = "title_big";
    public static final String COLUMN_JENERIC = "jeneric";
    public static final String COLUMN_TITLE_UPPER = "title_upper";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_SUBSTANCE = "substance";
    public static final String COLUMN_ALL_DESCRIPTION = "all_description";
    public static final String COLUMN_JENERIC_ID = "jeneric_id";
    public static final String COLUMN_STAR = "star";
    public static final String OTHER_INFO = "other_info";
    //for map
    public static final String MAP_INFO_TITLE = "TITLE";
    public static final String MAP_INFO_SITE = "SITE";
    public static final String MAP_INFO_DIRECTORY = "DIRECTORY";
    /**
     * Order matters for code that indexes these arrays: index 0 is the "2" column and index 1 is
     * the "1" column.
     */
    public static final String[] ARR_ID = new String[]{COLUMN_ID2, COLUMN_ID1};
    public static final String[] ARR_JENERIC_ID = new String[]{COLUMN_JENERIC_ID2, COLUMN_JENERIC_ID1};

    /**
     * Resource ids resolved from R at build time, so they follow the drawables in the app's
     * resources.
     */
    public static final int ICON_STAR = R.drawable.star;
    public static final int ICON_DEL_STAR = R.drawable.del_star;
    public static final int ICON_LIST_STAR = R.drawable.list_star;
    public static final int ICON_JENERICS = R.drawable.jenerics;
    public static final int ICON_QUETIONS = R.drawable.quetions;



}
