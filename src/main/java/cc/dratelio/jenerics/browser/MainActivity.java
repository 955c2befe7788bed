/*
 * Hosts a WebView browser next to a form that adds or updates a database record made of a title, a
 * description and a list of substances. onCreate picks the mode: an "id_redact" extra above zero
 * loads that row into the form (REGIM_UPD), while any other extras open a search for
 * "slowo_search" (REGIM_ADD). The toolbar either hands the current page to SaveService, whose
 * result comes back through onActivityResult as the row id in idFromService, or runs AddSqlTask.
 * AddSqlTask saves the form in the background and links the row to other rows whose substance
 * lists match. Substance rows are EditText/Button pairs tracked in the static
 * InfoAddButton.listInfoAddButton, which InfoEditText.setSubstance joins into a "|a|b|" string.
 */
package cc.dratelio.jenerics.browser;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.dratelio.jenerics.DebagClass;
import cc.dratelio.jenerics.MyDatabase;
import cc.dratelio.jenerics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends ActionBarActivity implements Toolbar.OnMenuItemClickListener{
    /**
     * Goes into the description field after a service save. That field is then disabled, so
     * startSeachInfo sends an empty description rather than this text.
     */
    public static final String INFO_FOR_EDIT = "Тут будет описание сайта что вы сохранили";
    /**
     * Extra key under which startSave hands SaveService the PendingIntent that reports back to
     * onActivityResult.
     */
    public static final String PARAME_PI = "parampi";

    /**
     * Keys of the other_info map read in onCreate and onActivityResult. InfoEditText.setOtherInfo
     * writes each one as KEY!value, separated by "|".
     */
    public static final String PARAME_PARSE_SITE = "SITE";
    public static final String PARAME_PARSE_DIRECTORY = "DIRECTORY";
    public static final String PARAME_PARSE_TITLE = "TITLE";

    /**
     * REGIM_ADD is 0, which is also the field's default, so an activity started without extras
     * runs in add mode.
     */
    public static final int REGIM_ADD = 0;
    public static final int REGIM_UPD = 1;
    public static final int REGIM_ADD_AFTER = 2;

    /**
     * Request codes told apart in onActivityResult: CODE_PREF for the Preferences screen,
     * CODE_SERVICE for the pending result created in startSave.
     */
    public static final int CODE_PREF = 1;
    public static final int CODE_SERVICE = 2;

    /**
     * CODE_PREF re-reads the preferences the settings screen may have changed. CODE_SERVICE takes
     * the service's result code as the saved row's id.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == CODE_PREF) { //Проверяем результат
            // Re-applies the star default and the WebView settings in the same way onCreate first
            // set them.
            chbSave.setChecked(sharedPreferences.getBoolean("save_to_star", true));
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(sharedPreferences.getBoolean("enable_javascript", true));
            String t = sharedPreferences.getString("user_agent", "");
            webSettings.setUserAgentString(t);
        }
        else if(requestCode == CODE_SERVICE) {
            // Closes the dialog that onMenuItemClick opened before it started the service.
            closePrDialog();
            // From here on AddSqlTask.start sees a nonzero id and updates this row instead of
            // inserting a new one.
            idFromService = resultCode;

            // The stored site and directory are copied into mapOtherInfo so that onMenuItemClick
            // can tell later whether the user edited them.
            mapOtherInfo = MyDatabase.getDb(this).getOtherInfo(idFromService);
            editSite.setText(mapOtherInfo.get(PARAME_PARSE_SITE));
            editSiteLocal.setText(mapOtherInfo.get(PARAME_PARSE_DIRECTORY));
            editTextCure.setText(INFO_FOR_EDIT);
            // While disabled, the description is left out of the save. TextWatcherP2 enables it
            // again once the site or directory is cleared.
            editTextCure.setEnabled(false);
        }
    }

    WebView myWebView;
    EditText editText;
    EditText editTextCure;
    EditText editSite;
    EditText editSiteLocal;
    EditText editCure2;
    EditText titleCure;
    Button btnReverce;
    CheckBox chbSave;
    SharedPreferences sharedPreferences;
    PendingIntent pi;
    /**
     * Set only from a service result and cleared by nullAll. When non-null, it decides whether the
     * description is sent and whether otherInfo is rebuilt.
     */
    public HashMap<String,String> mapOtherInfo;
    /**
     * 0 means no row exists yet. It takes the edited row's _id in update mode or the service's
     * result code, and nullAll resets it.
     */
    public int idFromService = 0;

    /**
     * One of the REGIM_ constants. onCreate sets it, and addLinearLayout, startSave, AddSqlTask
     * and onPostExecute branch on it.
     */
    public int regim;
    /**
     * Values of the edited row as loaded in onCreate. AddSqlTask.start compares substance0 with
     * the new list to decide whether links must be rebuilt.
     */
    String jenericId0;
    String substance0;
    String titleBigOld;
    String titleOld;
    /**
     * Passed to AddSqlTask as otherInfa. Only updateDb0, in update mode, receives it.
     */
    String otherInfo;

    public ProgressDialog asyncDialog;
    /**
     * Every substance row added to llAdd, kept so that removeLinearLayout can take the rows out of
     * the layout again.
     */
    public ArrayList<LinearLayout> lla;
    LinearLayout llAdd;

    /**
     * The button's view id is its row's index in listInfoAddButton, because addLinearLayout
     * receives 0, 1, 2 and so on in the order rows are appended.
     */
    View.OnClickListener addRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btnlocal = (Button)v;
            int editId = v.getId();
            InfoAddButton iaddb = InfoAddButton.listInfoAddButton.get(editId);
            EditText ethide = iaddb.editTextAdd;

            // The button stays disabled after this. TextWatcherP enables it only on its row's
            // first edit, so each row adds at most one new row.
            btnlocal.setEnabled(false);
            // The new row is appended at the end of llAdd with id one higher than the clicked
            // row's id, and it starts with its button disabled.
            addLinearLayout(editId + 1, "");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(ethide.getWindowToken(), 0);
        }
    };

    /**
     * One entry per substance row, linking its EditText to its "=>" button. The static list is
     * shared by every row and by InfoEditText.setSubstance, and onCreate and nullAll replace it.
     */
    private static class InfoAddButton{
        public static ArrayList<InfoAddButton> listInfoAddButton;

        public Button btnAdd;
        public EditText editTextAdd;
        /**
         * True until the row's first edit. TextWatcherP clears it when it enables the button.
         */
        public Boolean isWriteEditAdd;

        /**
         * Linear search by identity-style equals on the EditText. Returns null when the field is
         * not in the current list.
         */
        public static  InfoAddButton getIdList(EditText et){
            int sum = listInfoAddButton.size();
            for(int i = 0; i < sum; i++){
                if(listInfoAddButton.get(i).editTextAdd.equals(et)){
                    return  listInfoAddButton.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Attached to each substance EditText by addLinearLayout.
     */
    public class TextWatcherP implements TextWatcher{
        public EditText editText;

        public TextWatcherP(EditText et){
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The first edit of a row enables its button. For example, typing "a" into a new empty
            // row enables "=>", and later edits leave the button alone.
            InfoAddButton iaddbtn = InfoAddButton.getIdList(editText);
            if(iaddbtn != null){
                if(iaddbtn.isWriteEditAdd) {
                    iaddbtn.btnAdd.setEnabled(true);
                    iaddbtn.isWriteEditAdd = false;
                }
            }

        }
    }

    /**
     * Attached only to the site and directory fields, and only when the loaded row has other_info.
     */
    public class TextWatcherP2 implements TextWatcher{
        public EditText editText;

        public TextWatcherP2(EditText et){
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String es = editSite.getText().toString();
            String esl = editSiteLocal.getText().toString();
            // Clearing either field enables the description, so startSeachInfo then sends its
            // text.
            if(es.equals("") || esl.equals("")){
                editTextCure.setEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A fresh list so that only this activity's rows are joined into the substance string.
        InfoAddButton.listInfoAddButton = new ArrayList<InfoAddButton>();

        editTextCure = (EditText) findViewById(R.id.editTextCure);
        editCure2 = (EditText) findViewById(R.id.editCure2);
        titleCure = (EditText) findViewById(R.id.editCure);
        editSite = (EditText) findViewById(R.id.editSite);
        editSiteLocal = (EditText) findViewById(R.id.editSiteLocal);

        final TextView tv1 = (TextView) findViewById(R.id.titlesite);
        final TextView tv2 = (TextView) findViewById(R.id.titlesitelocal);

        // Used when there is neither a search word nor a data URI, and when the update branch
        // runs.
        String urlOnCreate = "http://www.google.com";

        Bundle extras = getIntent().getExtras();
        HashMap<String, String> mapSite = new HashMap<String, String>();

        if(extras != null){
            // Any value above zero selects update mode. Extras without it, or with 0, fall into
            // add mode.
            int idRedact = extras.getInt("id_redact", 0);
            if(idRedact > 0){
                regim = REGIM_UPD;
                Cursor curs = MyDatabase.getDb(this).getId(idRedact, "pillowuser");
                if (curs != null && curs.getCount() > 0) {
                    jenericId0 = curs.getString(curs.getColumnIndex("jeneric_id"));
                    titleOld = curs.getString(curs.getColumnIndex("title"));
                    titleBigOld = curs.getString(curs.getColumnIndex("title_big"));
                    // Later saves update this row, because AddSqlTask treats a nonzero
                    // idFromService as an existing row.
                    idFromService = curs.getInt(curs.getColumnIndex("_id"));
                    substance0 = curs.getString(curs.getColumnIndex("substance"));

                    String otherInfo0 = curs.getString(curs.getColumnIndex("other_info"));
                    // The site and directory fields are shown only when other_info holds real
                    // text. The strings "" and "null" count as absent.
                    if(otherInfo0 != null && (!otherInfo0.equals("")) && (!otherInfo0.equals("null"))){
                        tv1.setVisibility(View.VISIBLE);
                        tv2.setVisibility(View.VISIBLE);
                        editSite.setVisibility(View.VISIBLE);
                        editSiteLocal.setVisibility(View.VISIBLE);

                        // A weight of 80 is the same weight the substance EditTexts get in
                        // addLinearLayout.
                        LinearLayout.LayoutParams lEditParams =
                                new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        80);

                        LinearLayout.LayoutParams lTextView =
                                new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        80);

                        editSite.setLayoutParams(lEditParams);
                        editSiteLocal.setLayoutParams(lEditParams);
                        tv1.setLayoutParams(lTextView);
                        tv2.setLayoutParams(lTextView);

                        mapSite = MyDatabase.parseOtherInfo(otherInfo0);
                        editSite.setText(mapSite.get(PARAME_PARSE_SITE));
                        editSiteLocal.setText(mapSite.get(PARAME_PARSE_DIRECTORY));

                        // The watchers are attached after setText, so filling the fields does not
                        // run them.
                        TextWatcherP2 inputTextWatcher1 = new TextWatcherP2(editSite);
                        editSite.addTextChangedListener(inputTextWatcher1);

                        TextWatcherP2 inputTextWatcher2 = new TextWatcherP2(editSiteLocal);
                        editSiteLocal.addTextChangedListener(inputTextWatcher2);
                    }


                    // The stored list has the form "|a|b|". strToArray turns it into ["a","b"],
                    // and each part becomes a row whose id is its index. An empty value, "null" or
                    // the placeholder text gives one empty row instead.
                    if((substance0 != null) && (!substance0.equals("")) && (!substance0.equals("null")) && (!substance0.equals("Не указано. См. инструкцию"))){
                        String[] arrSubstance = strToArray(substance0);
                        for(int i = 0; i < arrSubstance.length; i++) {
                            addLinearLayout(i, arrSubstance[i]);
                        }
                    }
                    else{
                        addLinearLayout(0, "");
                    }


                    titleCure.setText(  curs.getString( curs.getColumnIndex("title") ) );
                    editTextCure.setText( curs.getString( curs.getColumnIndex("all_description") ) );
                    editCure2.setText( curs.getString( curs.getColumnIndex("title_big") ) );

                    // The left drawer opens at start only when a row was found in update mode.
                    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                // The cursor is closed whether or not it had a row.
                if (curs != null) {
                    curs.close();
                }
            }
            else{
                // The search word also becomes the title. getQueryUrl turns it into a search URL
                // in the same way the address bar does.
                regim = REGIM_ADD;
                String searchStr = extras.getString("slowo_search");
                urlOnCreate = getQueryUrl(searchStr, "ru");

                titleCure.setText(searchStr);
            }
        }

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.custom_actionbar, null);

        getSupportActionBar().setCustomView(v);

        myWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(sharedPreferences.getBoolean("enable_javascript", true));
        String t = sharedPreferences.getString("user_agent", "");
        webSettings.setUserAgentString(t);

        // A URI in the intent's data wins over both the default page and the search.
        Uri url = getIntent().getData();
        if(url != null){
            urlOnCreate = url.toString();
        }
        myWebView.loadUrl(urlOnCreate);

        editText = (EditText) v.findViewById(R.id.edittext);
        editText.setText(urlOnCreate);

        // After each page finishes loading, the address bar shows the WebView's current URL, which
        // follows redirects and clicked links.
        myWebView.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                String url1 = myWebView.getUrl();
                editText.setText(url1);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Only the keyboard's search action loads a page. The same steps run for the image
                // button below.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    String url = editText.getText().toString();
                    // getRealUrl returns null for empty input, and nothing is loaded then. The
                    // keyboard is hidden in both cases.
                    url = getRealUrl(url);

                    if(url != null){
                        editText.setText(url);
                        myWebView.loadUrl(url);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                return handled;
            }
        });

        // The bar appears when progress falls below 100 and hides at 100, so it shows again for
        // each new load.
        final ProgressBar Pbar = (ProgressBar) findViewById(R.id.progressBar);
        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                if(progress < 100 && Pbar.getVisibility() == ProgressBar.GONE){
                    Pbar.setVisibility(ProgressBar.VISIBLE);
                }

                Pbar.setProgress(progress);

                if(progress == 100) {
                    Pbar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = editText.getText().toString();
                url = getRealUrl(url);

                if(url != null){
                    editText.setText(url);
                    myWebView.loadUrl(url);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        chbSave = (CheckBox) findViewById(R.id.checkBoxStarSave);
        chbSave.setChecked(sharedPreferences.getBoolean("save_to_star", true));


        // In update mode the rows were already built from the stored list, so only add mode adds
        // the single empty row here.
        if(regim == REGIM_ADD) {
            addLinearLayout(0, "");
        }


        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);

        if(regim == REGIM_ADD){
            toolbar.setTitle("Добавить");
        }
        else if(regim == REGIM_UPD){
            toolbar.setTitle("Обновить");
        }

        // The menu is inflated into the toolbar itself, so item clicks reach onMenuItemClick and
        // not onOptionsItemSelected.
        Menu m = toolbar.getMenu();
        this.getMenuInflater().inflate(R.menu.toolbar, m);

        toolbar.setOnMenuItemClickListener(this);
    }


    /**
     * Dispatches the four toolbar actions and always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.tool_add_site) {
            // The dialog stays up until onActivityResult receives CODE_SERVICE.
            showPrDialog("Загрузка сайта");

            startSave( editText.getText().toString() );
        }
        else if(id == R.id.tool_add) {
            String s,s1;
            s = editSite.getText().toString();
            s1 = editSiteLocal.getText().toString();

            if((mapOtherInfo != null) && (mapOtherInfo.size() > 0))
            {
                // otherInfo is rebuilt only when a service save filled mapOtherInfo and the site or
                // directory has since been edited. Otherwise the previous value is passed on to
                // the task; it is null at start and after nullAll.
                if(!s.equals( mapOtherInfo.get(PARAME_PARSE_SITE)) || !s1.equals( mapOtherInfo.get(PARAME_PARSE_DIRECTORY) )) {
                    otherInfo = MyDatabase.setOtherInfo(s1, titleCure.getText().toString(), s);
                }
            }

            // The form is read on the UI thread before the task starts. The task then reads iet
            // and the static substance string.
            InfoEditText iet = startSeachInfo();

            AddSqlTask ast = new AddSqlTask();
            ast.setParams(this, iet, otherInfo);
            ast.execute();

        }
        else if(id == R.id.tool_set) {
            // onActivityResult with CODE_PREF applies the changed settings when this screen
            // returns.
            Intent intent = new Intent(this, Preferences.class);
            startActivityForResult(intent, CODE_PREF);
        }
        else if(id == R.id.tool_finish) {
            finish();
        }


        return false;
    }

    /**
     * Back first walks the WebView history. The activity's own back handling runs only when there
     * is no page to go back to.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
                handled = true;
            }
        }
        if(!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }


    public String getRealUrl(String url){
        String s;

        // Only the exact empty string gives null. "   " trims to "" and becomes a search with an
        // empty query.
        if(url.matches("")){
            s = null;
        }

        else{
            // Only the scheme and host are lowercased; the path and query keep their case.
            String s1 = url.trim();// реальный текст
            Matcher host = Pattern.compile("^([a-zA-Z]+://)?[^/?#]*").matcher(s1);
            if (host.find()) s1 = host.group().toLowerCase(Locale.getDefault()) + s1.substring(host.end());

            String strSp = " ";
            Pattern patSp = Pattern.compile(strSp);
            Matcher mat1 = patSp.matcher(s1);

            // The text is already trimmed, so only an inner space reaches here. "red apple"
            // becomes "red+apple", and getQueryUrl keeps the plus.
            if(mat1.find()){
                s = mat1.replaceAll("+");

                s = getQueryUrl(s, "ru");
            }
            else{
                // A dot followed by 1 to 10 characters other than dots or spaces, anywhere in the
                // text, counts as a site. "Example.com" passes, while "hello" goes to search.
                String strSite = "\\.[^. ]{1,10}";
                Pattern patSite = Pattern.compile(strSite);
                Matcher mat2 = patSite.matcher(s1);

                if (mat2.find()) {
                    if(s1.startsWith("https://") || s1.startsWith("http://")){
                        s = s1;
                    }
                    else {
                        s = "http://" + s1;
                    }
                }
                else{
                    s = getQueryUrl(s1, "ru");
                }
            }
        }

        return s;
    }



    /**
     * query is URL-encoded, all but the pluses that getRealUrl put for its spaces.
     */
    protected String getQueryUrl(String query, String language) {
        // "red+apple" gives q=red+apple, while a "#" or "&" in the query is percent-encoded so it
        // stays inside the q value.
        return "https://google.com/search?output=toolbar&hl=" + language + "&q=" + Uri.encode(query, "+");
    }


    /**
     * Passes the address-bar URL, the title and a pending result to SaveService. When the service
     * finishes, onActivityResult receives CODE_SERVICE with the row id as the result code.
     */
    private void startSave(String url) {
        String curetxt = titleCure.getText().toString();
        // Nothing is started when the title is empty.
        if(!(titleCure == null || curetxt.equals(""))) {
            Intent intent = new Intent(this, SaveService.class);
            // Flags 0. The PendingIntent delivers the service's reply to this activity's
            // onActivityResult under CODE_SERVICE.
            pi = createPendingResult(CODE_SERVICE, intent, 0);
            intent.putExtra(Intent.EXTRA_TEXT, url).putExtra(PARAME_PI, pi);
            intent.putExtra("title", curetxt);
            // Add mode sends REGIM_ADD, which is 0. Any other mode sends the current row id.
            intent.putExtra("regim", regim == REGIM_ADD ? regim : idFromService);
            startService(intent);
        }
    }


    /**
     * Builds one horizontal row out of 100 weight units, with 80 for the EditText and 20 for the
     * "=>" button. The row is registered in listInfoAddButton and lla and appended to llAdd. The
     * id becomes the button's view id, which addRowListener uses as a list index.
     */
    public void addLinearLayout(int id, String text){

        // Both are created lazily. After nullAll sets lla to null, the next call starts a new
        // list.
        if(llAdd == null){
            llAdd = (LinearLayout) findViewById(R.id.layoutAddJeneric);
        }

        if(lla == null){
            lla = new ArrayList<LinearLayout>();
        }

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ll.setWeightSum(100);

        InfoAddButton iaddbtn = new InfoAddButton();

        LinearLayout.LayoutParams lEditParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        80);

        LinearLayout.LayoutParams lButtonParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        20);

        EditText editTxt = new EditText(this);
        editTxt.setLayoutParams(lEditParams);
        editTxt.setBackgroundResource(R.drawable.et_background);
        // The text is set before the watcher is attached, so preset text does not enable the
        // button.
        editTxt.setText(text);

        iaddbtn.editTextAdd = editTxt;

        TextWatcherP inputTextWatcher = new TextWatcherP( editTxt );
        editTxt.addTextChangedListener(inputTextWatcher);

        Button btn = new Button(this);

        btn.setLayoutParams(lButtonParams);
        btn.setId(id);
        // The button starts enabled only for a non-empty row in update mode. Every other row waits
        // for its first edit, as handled in TextWatcherP.
        if(regim == REGIM_ADD) {
            btn.setEnabled(false);
        }
        else if(regim == REGIM_UPD){
            if((text != null) && (!text.equals(""))){
                btn.setEnabled(true);
            }
            else{
                btn.setEnabled(false);
            }
        }
        else{
            btn.setEnabled(false);
        }

        btn.setText("=>");
        btn.setOnClickListener(addRowListener);
        btn.setBackgroundResource(R.drawable.btn_background2);

        iaddbtn.btnAdd = btn;
        iaddbtn.isWriteEditAdd = true;

        // List order matches display order, and setSubstance joins the rows in this order.
        InfoAddButton.listInfoAddButton.add( iaddbtn );

        ll.addView(editTxt);
        ll.addView(btn);

        lla.add(ll);

        llAdd.addView(ll);
    }

    /**
     * Only detaches the views. The callers reset lla and listInfoAddButton themselves.
     */
    public void removeLinearLayout(){
        if(lla != null) {
            for (int i = 0; i < lla.size(); i++) {
                llAdd.removeView(lla.get(i));
            }
        }
    }




    /**
     * Does nothing when no view has focus.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Copies the form into a new InfoEditText and refreshes the static substance string from the
     * rows.
     */
    public InfoEditText startSeachInfo(){
        InfoEditText iet = new InfoEditText();

        // A static field, so the value lives on InfoEditText for everyone rather than in iet.
        // AddSqlTask reads it from there.
        InfoEditText.setSubstance();
        // After a service save has set mapOtherInfo, the description is sent only if the field was
        // enabled again, and is otherwise "".
        iet.allDescr = ((mapOtherInfo == null) || (editTextCure.isEnabled())) ?
                editTextCure.getText().toString() :
                "";
        iet.title = titleCure.getText().toString();
        iet.titleDescr = editCure2.getText().toString();
        // A checked box is stored as 1 and an unchecked one as 0.
        iet.star = chbSave.isChecked() ? 1 : 0;

        return iet;
    }

    /**
     * Needs a non-empty title plus at least one of description, site or directory. For example,
     * title "X" with only the directory "d" passes.
     */
    public Boolean testInfoEditText(InfoEditText iet){
        Boolean ret = false;

        if((iet.title != null) && (! iet.title.equals(""))){
            if(((iet.allDescr != null) && (! iet.allDescr.equals(""))) ||
                    (! editSite.getText().toString().equals("")) ||
                    (! editSiteLocal.getText().toString().equals("")) ) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Drops the first and last character and splits on "|". "|a|b|" gives ["a","b"], and "||"
     * gives [""]. The input must be at least 2 characters long or substring throws.
     */
    public static String[] strToArray(String strJenerics){

        String subS = strJenerics.substring(1, strJenerics.length() - 1);
        String[] jenerics = subS.split("\\|");
        return  jenerics;
    }

    /**
     * Holds the form values for one save. startSeachInfo fills only title, titleDescr, allDescr
     * and star, while substance is static and shared.
     */
    public static class InfoEditText{
        public String title;
        public String pageTitle;
        public String titleDescr;
        public String jeneric;
        public String allDescr;
        public int star;
        public int jenericId;
        public String originalUrl;
        public String destinationDirectory;
        public String otherInfo;
        public static String substance;

        /**
         * Rows "a", "  " and "b " give "|a|b|". Blank rows are skipped, and when no row has text
         * the result is "" rather than "|".
         */
        public static void setSubstance(){
            StringBuilder strb = new StringBuilder();
            strb.append("|");

            for(InfoAddButton iaddbtn : InfoAddButton.listInfoAddButton){
                String txt = iaddbtn.editTextAdd.getText().toString().trim();

                if((txt != null) && (! txt.equals(""))) {
                    strb.append(txt).append("|");
                }
            }

            substance = strb.toString();

            if(substance.equals("|")){
                substance = "";
            }
        }

        /**
         * Stores the three values and builds "SITE!url|DIRECTORY!dir|TITLE!title" into otherInfo.
         */
        public void setOtherInfo(String destinationDirectory, String pageTitle, String originalUrl){
            this.destinationDirectory = destinationDirectory;
            this.pageTitle = pageTitle;
            this.originalUrl = originalUrl;

            StringBuilder strb = new StringBuilder();

            strb.append(PARAME_PARSE_SITE + "!").append(originalUrl).append("|");
            strb.append(PARAME_PARSE_DIRECTORY + "!").append(destinationDirectory).append("|");
            strb.append(PARAME_PARSE_TITLE + "!").append(pageTitle);

            otherInfo = strb.toString();
        }
    }



    /**
     * doInBackground runs start(), which saves the row and returns -1 for failure, 0 for saved
     * with no relinking needed, and 2 for saved and relink. For 2, startSave builds the match
     * query and add() writes the links. The two UI-thread callbacks show and close the dialog.
     */
    class AddSqlTask extends AsyncTask<Void, Void, Boolean> {

        public InfoEditText iet;
        public String jenericAdded;
        public Context context;
        public int savedId;
        public String where;
        public String otherInfa;
        public String origSubstance;

        /**
         * Must be called before execute(). It also resets where to "", which startSave builds on.
         */
        public void setParams(Context context, InfoEditText iet, String otherInfa){
            this.iet = iet;
            this.context = context;
            this.otherInfa = otherInfa;
            this.where = "";

        }

        public int start(){
            int ret = 0;

            // A failed form check saves nothing and gives -1.
            if(testInfoEditText(iet)) {

                // The name used for linking is the subtitle when there is one, and the title
                // otherwise.
                if(iet.titleDescr.equals("")){
                    jenericAdded = iet.title;
                }
                else{
                    jenericAdded = iet.titleDescr;
                }

                int resBase = 0;

                // A nonzero idFromService means the service already created the row, so it is
                // updated rather than inserted. In both branches savedId ends up holding the id of
                // the row being saved.
                if((idFromService != 0) || (regim == REGIM_UPD)) {
                    if(regim == REGIM_UPD){
                        resBase = MyDatabase.getDb(MainActivity.this).updateDb0(iet, idFromService, otherInfa);
                    }
                    else {
                        resBase = MyDatabase.getDb(MainActivity.this).updateDb(iet, idFromService);
                    }

                    savedId = idFromService;
                }
                else{
                    // The insert's return value is taken as the new row's id. A value of 0 or less
                    // counts as failure below.
                    resBase = MyDatabase.getDb(MainActivity.this).addaddToDatabase2(iet);
                    savedId = resBase;
                }

                if(resBase > 0) {
                    // Add mode always relinks. In other modes, relinking happens only when the
                    // substance list changed or is new.
                    if (regim != REGIM_ADD) {

                        if((substance0 != null) && (!substance0.equals("")) && (!substance0.equals("Не указано. См. инструкцию"))){
                            // Both values are "|a|b|" strings compared as text, so reordering rows
                            // ("|a|b|" against "|b|a|") counts as a change.
                            if(!substance0.equals(InfoEditText.substance)) {
                                // The old links are removed before add() writes new ones.
                                MyDatabase.getDb(MainActivity.this).deleteIdInJenericTable(idFromService);
                                // Only a list that names an id, as "|5|", has links to drop.
                                if((jenericId0 != null) && (jenericId0.length() > 2)) {
                                    MyDatabase.getDb(MainActivity.this).deleteJenericsInPillow(jenericId0, jenericAdded, savedId);
                                }
                                MyDatabase.getDb(MainActivity.this).deleteJenericInPillow(savedId);
                                ret = 2;
                            }
                            else {
                                // Whichever title branch runs, the result is 0, so an unchanged
                                // list is reported as success without relinking.
                                if (titleBigOld.equals("")) {
                                    if (titleOld.equals(jenericAdded)) {

                                        ret = 0;
                                    } else {

                                        ret = 0;
                                    }
                                } else {
                                    if (titleBigOld.equals(jenericAdded)) {

                                        ret = 0;
                                    } else {

                                        ret = 0;
                                    }
                                }
                            }
                        }
                        else {
                            // With no old list, linking runs only for a new non-empty list that
                            // SetupClasses.searchSpace returns null for. startSave applies the
                            // same test to each row.
                            if((InfoEditText.substance != null) && (!InfoEditText.substance.equals(""))
                                    && (SetupClasses.searchSpace(InfoEditText.substance) == null)) {
                                ret = 2;
                            }
                            else {
                                ret = 0;
                            }
                        }
                    } else {
                        ret = 2;
                    }
                }
                else{
                    ret = -1;
                }
            }
            else{
                ret = -1;
            }

            return ret;
        }

        /**
         * Builds the WHERE clause for selectSubstans into where, and the trimmed "|a|b|" text into
         * origSubstance. One row gives an exact match. Several rows give one LIKE '%|x|%' per row,
         * joined by AND. where stays "" when nothing can be matched, and add() then skips the
         * query.
         */
        public void startSave(){
            // A single row gives an exact match. Several rows give one LIKE per row, each
            // searching for the item anywhere in the stored list.
            if(InfoAddButton.listInfoAddButton.size() == 1) {
                where = InfoAddButton.listInfoAddButton.get(0).editTextAdd.getText().toString();
                // Built from the raw trimmed text before gramatic runs. add() compares lengths
                // against it.
                origSubstance = "|" + where.trim() + "|";

                if(!where.equals("")) {
                    where = SetupClasses.gramatic(where, 900);

                    if (where != null) {
                        where = "WHERE substance = " +
                                DatabaseUtils.sqlEscapeString(
                                        "|" +
                                        SetupClasses.coding(where, '|') +
                                        "|");
                    } else {
                        where = "";
                    }
                }
            }
            else if(InfoAddButton.listInfoAddButton.size() > 1){
                // A row for which searchSpace returns non-null adds nothing to where or
                // origSubstance.
                for(InfoAddButton iaddb : InfoAddButton.listInfoAddButton){

                    String where0 = iaddb.editTextAdd.getText().toString();

                    if(SetupClasses.searchSpace(where0) == null){
                        // The first accepted row opens the clause, and each later one adds an AND.
                        if(!where.equals("")){
                            where += " AND substance LIKE ";
                        }
                        else{
                            origSubstance = "|";
                            where = "WHERE substance LIKE ";
                        }

                        if(!where0.equals("")) {

                            // For rows "a" and "b", origSubstance becomes "|a|b|". where gets one
                            // LIKE pattern "%|x|%" per row, built from each row's coded text.
                            origSubstance += where0.trim() + "|";

                            where0 = SetupClasses.gramatic(where0, 900);

                            if (where0 != null) {
                                where += DatabaseUtils.sqlEscapeString("%|" + SetupClasses.coding(where0, '|') + "|%");
                            }
                        }
                    }
                }

                // If no pattern was ever added, where is reset to "" so add() skips the query.
                if(where.equals("WHERE substance LIKE ")){
                    where = "";
                }
            }
        }

        /**
         * Results 0 and 2 can both report success. With 2, success also depends on add().
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean res = false;

            int ret = start();

            if(ret == 0){
                res = true;
            }
            else if(ret == 2){

                // startSave must run before add(), because add() reads where and origSubstance.
                startSave();

                res = add();
            }
            else if(ret == -1){
                res = false;
            }

            return res;
        }

        /**
         * Runs the match query and links the saved row both ways. Other rows get savedId added to
         * their jeneric_id list, and the saved row's list becomes the matched ids. The first
         * failed write returns false at once.
         */
        public Boolean add() {
            Boolean res = true;

            // Nothing to match, which counts as success.
            if (where.equals("")) {
                res = true;
            } else {

                res = true;

                Cursor c = MyDatabase.getDb(MainActivity.this).selectSubstans(where);

                // Only rows whose stored substance has the same length as origSubstance are used.
                // With "|a|b|" (5 characters), a row holding "|a|b|c|" is skipped.
                int countOrigSubs = origSubstance.length();

                if (c != null && c.getCount() > 0) {
                    // Both start as "|" so that each append yields "|7|", then "|7|9|", and so on.
                    String jenericIdOnUp = "|";
                    String jenericOnUp = "|";

                    while (c.moveToNext()) {

                        int countOrigSubs2 = c.getString(c.getColumnIndex("substance")).length();

                        if(countOrigSubs != countOrigSubs2){
                            continue;
                        }

                        int id = c.getInt(c.getColumnIndex("_id"));
                        // column 5 marks which table the row belongs to
                        int tableId = c.getInt(5);


                        // For a row with column 5 equal to 0 and a different id, savedId is appended
                        // to that row's jeneric_id list. The row's id and title are collected for
                        // the saved row's own list.
                        if((tableId == 0) && (savedId != id)){
                            String jenericId = c.getString(c.getColumnIndex("jeneric_id"));

                            if(jenericId != null) {

                                // An empty list becomes "|" first, so charAt(0) cannot fail. With
                                // savedId = 42, "" becomes "|42|" and "|3|" becomes "|3|42|".
                                if (jenericId.equals("")) jenericId = "|" + jenericId;

                                // A list without a leading bar gets one. "3|" becomes "|3|" before
                                // savedId is appended.
                                if (jenericId.charAt(0) != '|') {
                                    jenericId = "|" + jenericId;
                                }

                                jenericId += savedId + "|";

                                // This writes the matched row's own list. A failure closes the
                                // cursor and returns false.
                                int res0 = MyDatabase.getDb(MainActivity.this).updateJeneric(jenericId, id);

                                if (res0 > 0) {
                                    DebagClass.mLog("Недобавленное лекарство обновлено");

                                    // A matched id goes into the list that is written to the saved
                                    // row after the loop.
                                    jenericIdOnUp += id + "|";

                                    String title = c.getString( c.getColumnIndex("title") );
                                    String titleBig = c.getString( c.getColumnIndex("title_big") );

                                    // A non-empty title_big is used in place of title.
                                    if((titleBig != null) && (! titleBig.equals(""))){
                                        title = titleBig;
                                    }

                                    jenericOnUp += title + "|";
                                } else {
                                    DebagClass.mLog("Недобавленное лекарство не обновлено");
                                    c.close();
                                    return false;
                                }
                            }
                            else{
                                // A row whose jeneric_id is null is skipped.
                                continue;
                            }
                        }

                        else if((tableId == 0) && (savedId == id)){
                            if(regim == REGIM_UPD){
                            }
                            else{
                                continue;
                            }
                        }
                        else if(tableId == 1){
                            // Rows with column 5 equal to 1 are linked through addToJenericTable
                            // instead of a jeneric_id list. A result of 0 or less aborts with
                            // false.
                            int res0 = MyDatabase.getDb(MainActivity.this).addToJenericTable(id, savedId, 1);
                            if(res0 <= 0) {
                                c.close();
                                return false;
                            }
                        }

                    }


                    if((jenericOnUp.length() >= 2) && (jenericIdOnUp.length() >= 2)){

                        if (jenericIdOnUp.charAt(0) != '|') {
                            jenericIdOnUp = "|" + jenericIdOnUp;
                        }

                        if (jenericOnUp.charAt(0) != '|') {
                            jenericOnUp = "|" + jenericOnUp;
                        }

                        // The saved row's jeneric_id becomes the collected ids, for example
                        // "|7|9|". It is just "|" when no row qualified.
                        int res0 = MyDatabase.getDb(MainActivity.this).updateJeneric(jenericIdOnUp, savedId);

                        if (res0 > 0) {
                            DebagClass.mLog("Добавленное лекарство обновлено");
                        } else {
                            DebagClass.mLog("Добавленное лекарство необновлено");
                            // A failed final write makes the task report an error.
                            res = false;
                        }
                    }
                    else{
                        DebagClass.mLog("Что то не то");
                    }

                }
                c.close();

                return res;
            }

            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is showing during the
            // save.
            showPrDialog("Добавление в базу");
        }

        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);

            // Runs on the UI thread. The dialog closes first, and in add mode the form is cleared
            // whether or not the save worked.
            closePrDialog();

            if(regim == REGIM_ADD) {
                nullAll();
            }

            if(result){
                DebagClass.lTost(context, "Лекарство сохранено в базе данных");
            }
            else{
                DebagClass.lTost(context, "Ошибка записи в базу данных");
            }
        }
    }


    /**
     * Each call creates a new dialog and replaces asyncDialog, so closePrDialog dismisses only the
     * most recent one.
     */
    public void showPrDialog(String mes){
        asyncDialog = new ProgressDialog(this);
        // A touch outside does not close the dialog. Only closePrDialog does.
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setMessage(mes);
        asyncDialog.show();
    }

    public void closePrDialog(){
        if(asyncDialog != null){
            asyncDialog.dismiss();
        }
    }

    /**
     * Resets the form for the next entry in add mode. Clearing idFromService makes the next save
     * an insert.
     */
    public void nullAll(){

        idFromService = 0;
        titleCure.setText("");
        editCure2.setText("");
        editTextCure.setText("");
        editTextCure.setEnabled(true);
        mapOtherInfo = null;
        otherInfo = null;
        // The views must be removed while lla still holds them. The list is then replaced before
        // the new row 0 is added, so that row's id matches its index.
        removeLinearLayout();
        lla = null;
        InfoAddButton.listInfoAddButton = new ArrayList<InfoAddButton>();
        addLinearLayout(0, "");
    }
}
