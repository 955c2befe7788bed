/*
 * Shows one database record in a WebView, picking the table by index tKey and the row by id from
 * the intent extras. onCreate calls fillData, and setWv then chooses a path. For table 0 with an
 * empty all_description it loads a stored page from disk; otherwise it builds an HTML page from
 * the row's columns. Both paths fill the static InfoJeneric.infoJeneric list with related records
 * from both tables and read the star flag the menu shows. The menu toggles that flag in the
 * database, shows site info, or lists the related records; picking one starts a new EditActivity
 * for it and finishes this one.
 */
package cc.dratelio.jenerics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cc.dratelio.jenerics.browser.DirectoryHelper;
import cc.dratelio.jenerics.browser.SetupClasses;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EditActivity extends ActionBarActivity implements DialogInterface.OnClickListener {

    private Uri uri;
    /**
     * strStar holds the row's star column, where 0 means not starred; the menu flips it between 0
     * and 1.
     */
    private int id, strStar;
    private int realId;
    private WebView wv;
    /**
     * tKey indexes QuickAdapter.arrtable; 0 also enables the stored-page path and the info menu
     * item.
     */
    private int tKey;
    private String strJenerics;
    MyDialogFragment myDialogFragment;
    public HashMap<String, String> arrOtherInfo;
    public MyDialogInfo myDialogInfo;
    public static final String KEY_ID = "keyId";
    public static final String KEY_TABLE = "keyTable";
    /**
     * The HTML constants below are joined in getHtml in a fixed order.
     */
    public static final String start_html = "<!Doctype html><html><head><style type='text/css'>" +
            ".podtitle {font-size: medium;}" +
            ".shortdesc span{font-weight: bold;font-style: italic;}</style>" +
            "<meta charset=utf-8></head><body>";
    public static final String all_desc = "<h3>Инструкция по медецинскому применению препарата</h3><div class='all_desc'>";
    public static final String finish_html = "</div></body></html>";
    public static final String starth3 = "<h3>";
    public static final String finalP = "</p>";
    public static final String manufactured_html = "<p class='shortdesc'><span>Производители: </span>";
    public static final String title_big_html = "<p class='podtitle'>";
    public static final String substance_html = "<p class='shortdesc'><span>Действующие вещества: </span>";
    public static final String finish3 = "</h3>";
    /**
     * directoryLocation is the base path that the DIRECTORY entry of other_info is appended to.
     */
    String directoryLocation, strIdJeneric;
    int[] jenericsId;
    private boolean notJenerics;
    String[] jenerics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);
        AdView adView = (AdView) findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        wv = (WebView)findViewById(R.id.webView);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // onClick stores the id as a long, which matches this getLong read before the cast.
            id = (int) extras.getLong(KEY_ID);
            tKey = extras.getInt(KEY_TABLE);
            // Without extras, fillData never runs, so id stays 0 and the WebView stays empty.
            fillData();
        }
    }

    public void fillData() {
        MyDatabase myDatabase = MyDatabase.getDb(this);
        Cursor c = myDatabase.getId(id, QuickAdapter.arrtable[tKey]);
        setWv(c);
    }

    private void setWv(Cursor c) {
        // A null cursor leaves the page blank and strStar at 0.
        if (c != null) {
            if(tKey == 0) {
                DebagClass.mLog("Zaletela1");
                directoryLocation = DirectoryHelper.DEFAULT_DIR;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // The custom directory replaces the default only when the is_custom_storage_dir
                // flag is true.
                if(sharedPref.getBoolean("is_custom_storage_dir", false))
                    directoryLocation = sharedPref.getString("custom_storage_dir", DirectoryHelper.DEFAULT_DIR);
                String strAllDesc = c.getString(c.getColumnIndexOrThrow("all_description"));
                // For table 0, a null or empty description means a saved page exists on disk, so
                // that page is loaded instead of built HTML.
                if(strAllDesc == null || strAllDesc.equals("")){
                    DebagClass.mLog("Zaletela3");
                    startSitePath(c);
                } else {
                    DebagClass.mLog("Zaletela2");
                    // An empty map is kept when other_info is blank, so the info dialog still gets
                    // a non-null map.
                    arrOtherInfo = new HashMap<String, String>();
                    String otherInfo = c.getString(c.getColumnIndexOrThrow("other_info"));
                    if(otherInfo == null || otherInfo.equals("")){ }
                    else{
                        arrOtherInfo = MyDatabase.parseOtherInfo(otherInfo);
                        DebagClass.mLog(arrOtherInfo.get("DIRECTORY"));
                    }
                    startDescrPath(c);
                }
            } else{
                DebagClass.mLog("Zaletela4");
                startDescrPath(c);
            }
            // Both paths read everything they need from the cursor before this close.
            c.close();
        }
    }

    private void startSitePath(Cursor c) {
        setInfoJeneric(c);
        // setInfoJeneric replaces the static list and setInfoJeneric2 appends to it, so this order
        // keeps entries from both tables.
        setInfoJeneric2();
        arrOtherInfo = new HashMap<String, String>();
        String otherInfo = c.getString(c.getColumnIndexOrThrow("other_info"));
        DebagClass.mLog("otherInfo2="+otherInfo);
        arrOtherInfo = MyDatabase.parseOtherInfo(otherInfo);
        strStar = c.getInt(c.getColumnIndexOrThrow("star"));
        String site = "file://" + directoryLocation + arrOtherInfo.get("DIRECTORY");
        File file = new File(arrOtherInfo.get("DIRECTORY"));
        // This check only writes to the log; the URL is loaded either way.
        if(file.exists()){
            DebagClass.mLog("site est");
        }else{
            DebagClass.mLog("site net");
        }
        DebagClass.mLog("site=" + site);
        wv.loadUrl(site);
    }

    private void startDescrPath(Cursor c) {
        String html = getHtml(c);
        // The page is built in memory, so no base URL or history URL is given.
        wv.loadDataWithBaseURL(null, html,  "text/html",  "utf-8", null);
    }

    private String getHtml(Cursor c){
        realId = c.getInt(c.getColumnIndexOrThrow("_id"));
        String title = c.getString(c
                .getColumnIndexOrThrow("title"));
        String titleBig = c.getString(c
                .getColumnIndexOrThrow("title_big"));
        setInfoJeneric(c);
        setInfoJeneric2();
        strStar = c.getInt(c.getColumnIndexOrThrow("star"));
        String strSubstance = c.getString(c.getColumnIndexOrThrow("substance"));
        String strAllDesc = c.getString(c.getColumnIndexOrThrow("all_description"));
        // Pipes become semicolons and a leading or trailing pipe is dropped, as replaceStr shows.
        strSubstance = replaceStr(strSubstance, ';');
        String title_html = starth3 + title + finish3;
        String title_big_html2 = title_big_html + titleBig + finalP;
        String substance_html2 = substance_html + strSubstance + finalP;
        String all_desc2 = all_desc + strAllDesc + finish3;

        // The pieces go in this order: head and styles, title heading, big title, substances, full
        // description, then the closing tags.
        String html = start_html + title_html + title_big_html2 + substance_html2 +
                all_desc2 + finish_html;
        return html;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource depends on the table; in both cases the star item's icon is set from
        // strStar below.
        if(tKey == 0)
            getMenuInflater().inflate(R.menu.menu3, menu);
        else
            getMenuInflater().inflate(R.menu.menu2, menu);
        int icon;
        // strStar is already set here, because the options menu is normally built after onCreate
        // has filled the data.
        if(strStar > 0)
            icon = R.drawable.del_star;
        else icon = R.drawable.star;
        MenuItem menuItem = menu.findItem(R.id.action_add_star);
        menuItem.setIcon(icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The info dialog exists only for table 0 and gets the parsed other_info map and the base
        // directory.
        if (tKey == 0 && id == R.id.action_info) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            myDialogInfo = new MyDialogInfo();
            myDialogInfo.arrOtherInfol = arrOtherInfo;
            myDialogInfo.dir = directoryLocation;
            myDialogInfo.show(fragmentManager, "dialog_ifo");
        }
        if (id == R.id.action_jenerics) {
            // If no related records were collected, a toast appears instead of an empty list.
            if((InfoJeneric.infoJeneric ==null) ||( InfoJeneric.infoJeneric.size() < 1)) {
                Toast.makeText(this, "Ничего не найдено :(", Toast.LENGTH_LONG).show();
            } else {
                //Start ListView
                FragmentManager fragmentManager = getSupportFragmentManager();
                myDialogFragment = new MyDialogFragment();
                myDialogFragment.show(fragmentManager, "dialogList");
            }
        } else if(id == R.id.action_add_star) {
            int icon;
            // The flag is flipped before the write. For example, 1 becomes 0 with the plain star
            // icon, and if updateStar reports 0 rows the flag goes back to 1 and the icon is left
            // as it was.
            if(strStar > 0) {
                strStar = 0;
                icon = R.drawable.star;
            } else {
                strStar = 1;
                icon = R.drawable.del_star;
            }
            // this.id is needed because the local id holds the menu item id.
            int update = MyDatabase.getDb(this)
                    .updateStar(this.id, strStar, QuickAdapter.arrtable[tKey]);
            if(update > 0)
                item.setIcon(icon);
            else strStar = strStar > 0 ? 0 : 1;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the characters in order and maps '|' to sym, skipping a pipe at the first or last
     * position. For example, "|a|b|" with ';' gives "a;b", and an empty string gives "".
     */
    private String replaceStr(String str, char sym){
        StringBuilder sb = new StringBuilder();
        int leng = str.length();
        for(int j = 0; j < leng; j++){
            if((j == 0 || j == (leng - 1)) && str.charAt(j) == '|'){}
            else if(str.charAt(j) == '|') sb.append(sym);
            else sb.append(str.charAt(j));
        }
        return sb.toString();
    }

    /**
     * Drops the first and last character, splits on pipes and parses each part, so "|12|40|" gives
     * {12, 40}. A non-number, such as the empty part from "||", throws NumberFormatException,
     * which setInfoJeneric catches.
     */
    private int[] jenericsToArrayInt(String jen){
        String[] JenArr = jen.substring(1, jen.length()-1).split("\\|");
        int[] ii = new int[JenArr.length];
        int i = 0;
        for (String b :JenArr ) {
            ii[i++] = Integer.valueOf(b);
        }
        return ii;
    }

    /**
     * Uses the same trimming and splitting as jenericsToArrayInt but returns the parts as strings.
     */
    private String[] jenericsToArray(String jen){
        String[] JenArr = jen.substring(1, jen.length()-1).split("\\|");
        return JenArr;
    }

    //dialogs for list jenetics
    public static class MyDialogFragment extends  DialogFragment {
        public String[] jenericsArr;
        public ListAdapter la;

        public ListAdapter getla(){
            return la;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The adapter wraps the shared static list, so a click position is also an index into
            // InfoJeneric.infoJeneric.
            la = new ArrayAdapter<InfoJeneric>(getActivity(),
                    android.R.layout.simple_list_item_1, InfoJeneric.infoJeneric);

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Дженерики")
                    .setAdapter(la, (DialogInterface.OnClickListener) getActivity());
            return builder.create();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, EditActivity.class);
        InfoJeneric ij = InfoJeneric.infoJeneric.get(which);
        // The id is put as a long to match getLong in onCreate, and idTable decides which table
        // the new screen reads.
        intent.putExtra(KEY_ID, (long)ij.id);
        intent.putExtra(KEY_TABLE, ij.idTable);
        startActivity(intent);
        // Finishing replaces this screen, so Back does not return to it.
        finish();
    }

    public static class InfoJeneric{
        /**
         * The list is shared by all instances: setInfoJeneric replaces it and setInfoJeneric2
         * appends to it on each load, so opening a related record rebuilds it.
         */
        public static ArrayList<InfoJeneric> infoJeneric;
        public String jenericTitle;
        public int id, idTable;
        InfoJeneric(String name, int id, int idTable){
            jenericTitle = name;
            this.id = id;
            this.idTable = idTable;
        }
        @Override
        public String toString(){
            // ArrayAdapter shows toString, so each row displays the chosen title.
            return jenericTitle;
        }
    }

    /**
     * Parses this row's jeneric_id list and looks up those ids in the same table. For each result
     * it uses title_big when it is non-empty and passes the searchSpace check, otherwise title.
     * Returns false when parsing fails or no rows come back. The list is replaced first, so it is
     * empty even on failure.
     */
    public Boolean setInfoJeneric(Cursor c){
        Boolean isJenerics = true;
        strIdJeneric = c.getString(c.getColumnIndex("jeneric_id"));
        InfoJeneric.infoJeneric = new ArrayList<InfoJeneric>();
        Cursor cursor = null;
        try {
            jenericsId = jenericsToArrayInt(strIdJeneric);
            if(jenericsId != null && jenericsId.length>0)
                cursor = MyDatabase.getDb(this).getJenericsTitle(jenericsId, tKey);
        } catch (Exception e) {
            // A parse failure clears strJenerics and the ids and leaves an empty list behind.
            strJenerics = "";
            jenericsId = null;
            return false;
        }
        if(jenericsId != null && cursor !=null && cursor.getCount()>0){
            while(cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String titleBig = cursor.getString(cursor.getColumnIndex("title_big"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                if(titleBig != null && !titleBig.equals("") && SetupClasses.searchSpace(titleBig) != "")
                    title = titleBig;
                InfoJeneric.infoJeneric.add(new InfoJeneric(title, id, tKey));
            }
            if(cursor != null) cursor.close();
            isJenerics = true;
        } else {
            isJenerics = false;
            if(cursor != null) cursor.close();
        }
        return isJenerics;
    }

    /**
     * Adds related records from the other table through a join. For tKey 0 the other key is 1 and
     * the clause is "ON jeneric_id2 = _id WHERE id2=<id>"; for tKey 1 it uses jeneric_id1 and id1.
     * Each entry is tagged with the other key, so a click opens that table.
     */
    public Boolean setInfoJeneric2(){
        int othertKey;
        if(tKey == 0)
            othertKey = 1;
        else othertKey = 0;
        String on;
        if(othertKey == 0)
            on = "ON jeneric_id1 = _id WHERE id1=" + id;
        else on = "ON jeneric_id2 = _id WHERE id2=" + id;
        Cursor c = MyDatabase.getDb(this).getJenerics(othertKey, id, on);
        Boolean isJenerics = true;
        if ((c != null) && (c.getCount()>0)){
            while(c.moveToNext()){
                int idJ = c.getInt(c.getColumnIndex("_id"));
                String jenericTitle = c.getString(c.getColumnIndex("title_big"));
                // Falls back to title when title_big is null or empty.
                if(jenericTitle == null || jenericTitle.equals("")) jenericTitle = c.getString(c.getColumnIndex("title"));
                InfoJeneric.infoJeneric.add(new InfoJeneric(jenericTitle, idJ, othertKey));
            }
            c.close();
            isJenerics = true;
        } else {
            isJenerics = false;
            c.close();
        }
        return isJenerics;
    }

    /**
     * Shows the SITE entry and the full path of the stored page for table 0.
     */
    public static class MyDialogInfo extends DialogFragment {
        public HashMap<String, String> arrOtherInfol;
        public String dir;
        TextView tv1, tv2;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_info_site, null);
            // A rotation recreates the dialog without its fields; the new activity holds them again.
            if (arrOtherInfol == null) {
                arrOtherInfol = ((EditActivity) getActivity()).arrOtherInfo;
                dir = ((EditActivity) getActivity()).directoryLocation;
            }
            tv1 = (TextView)v.findViewById(R.id.tvd1);
            tv2 = (TextView)v.findViewById(R.id.tvd2);
            tv1.setText(arrOtherInfol.get("SITE"));
            // With dir "/data/x/" and DIRECTORY "a/index.html", this shows "/data/x/a/index.html".
            tv2.setText(dir + arrOtherInfol.get("DIRECTORY"));

            builder.setView(v);
            builder.setCancelable(true);
            return builder.create();
        }

        public void onClickRedact(View v){

        }
    }
}
