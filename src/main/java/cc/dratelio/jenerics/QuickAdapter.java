/*
 * Feeds a list from a cursor of (_id, table tag) rows. getItem asks the DataSource for that row's
 * own cursor, and getView binds it through the subclass's newView and bindView, then closes it.
 * Once a cursor is passed to restartAdapter, the adapter owns it and closes it when a different
 * one replaces it.
 */
package cc.dratelio.jenerics;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over a cursor of (_id, table tag) rows: tag 0 is pillowuser, 1 is pillow3. Each
 * row is loaded for display through the DataSource and shown with newView/bindView, as in a
 * CursorAdapter.
 */
public abstract class QuickAdapter extends BaseAdapter {

    public static final String[] arrtable = new String[]{TodoTable.TABLE_NAME, TodoTable.TABLE_TODO};

    public interface DataSource {
        Cursor getRowById(int rowId, int table);
    }

    protected String table;
    private final Context context;
    private final DataSource dataSource;
    private Cursor cursor;

    public QuickAdapter(Context context, DataSource dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    public void initAdapter(Cursor cursor) {
        restartAdapter(cursor);
    }

    public void restartAdapter(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        // Closing is skipped when the same cursor is passed again, since it is still in use.
        if (old != null && old != cursor) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        // Column 0 is the row id and column 1 the table tag. The returned cursor is a new one,
        // which getView closes after binding.
        return dataSource.getRowById(cursor.getInt(0), cursor.getInt(1));
    }

    @Override
    public long getItemId(int position) {
        // A null cursor, or a position that moveToPosition rejects, gives id 0.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(0) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor row = (Cursor) getItem(position);
        row.moveToFirst();
        View view = convertView != null ? convertView : newView(context, row, parent);
        bindView(view, context, row);
        row.close();
        return view;
    }
}
