/*
 * Runs the app's main screen: it opens the bundled drug database, shows a searchable list of it,
 * and moves the user's data in and out of backup files. onCreate compares the version stored in
 * preferences with MyDatabase.DATABASE_VERSION; on first run or after an upgrade, a BackapTask
 * copies the database out of assets and then calls fillData, and otherwise fillData runs at once.
 * List content comes from SQL built in initAdapter and restartAdapter and run on SqlTask1 or
 * SqlTask2, whose cursors feed MyQuickAdapter and MyListFragment. The fields condition and
 * prevCondition hold the list mode (NO_SEARCH, SEARCH, STAR) that searchStart and startStar switch
 * between. Menu actions also export the pillow3, pillowuser and jeneric_table tables to a zipped
 * JSON file, import it back, open the browser and settings screens, and mail a request for a
 * missing drug.
 */
package cc.dratelio.jenerics;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.dratelio.jenerics.browser.DirectoryHelper;
import cc.dratelio.jenerics.browser.Preferences;
import cc.dratelio.jenerics.browser.SetupClasses;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper.SQLiteAssetException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives MyListFragment's callbacks through ToActivityInterface, so search, star toggling,
 * deletion and editing started in the fragment all land in this activity.
 */
public class MainActivity extends ActionBarActivity implements MyListFragment.ToActivityInterface
	{

	Fragment fragmentList, fragment;
	MyListFragment myFragment;
	private SharedPreferences mSettings;
	/**
	 * Private preferences file whose APP_PREFERENCES_COUNTER key holds the database version last
	 * set up; onCreate compares it with DATABASE_VERSION to decide whether to copy the database.
	 */
	public static final String APP_PREFERENCES = "mysettings";
	public static final String APP_PREFERENCES_COUNTER = "counter";
	/**
	 * Both backup names are appended straight onto a directory string with no separator added, so
	 * a directory must end with one, as in "/dir/" giving "/dir/backap_jeneric.json".
	 */
	public static String FILE_NAME = "backap_jeneric.json";
	public static String FILE_NAME_ZIP = "backap_jeneric.json.zip";
	/**
	 * backapType codes for BackapTask: 1 imports a zip chosen in PuthDialog, 2 and 3 are startup
	 * upgrades, 4 is the first install, and 0 exports.
	 */
	public static int BACKAP_UPD_MENU = 1;
	public static int BACKAP_UPD_LOAD = 2;
	public static int BACKAP_UPD_LOAD_OLD = 3;
	public static int BACKAP_LOAD = 4;
	public static int BACKAP_NO_UPD = 0;
    public static final String STR_SPLASH = "strSplash";
    public static final int INT_SPLASH_DEFAULT = R.string.no_load_base;
	private static final int ACTIVITY_CREATE = 0;
	private MenuItem actionStar;
	/**
	 * Values of condition: the full list, a text search, or starred rows only.
	 */
	public static final int NO_SEARCH = 1;
	public static final int SEARCH = 2;
	public static final int STAR = 3;
	private static final int DELETE_ID = Menu.FIRST + 1;
	/**
	 * Mode that condition returns to when the star filter is switched off; searchStart resets it
	 * to 0.
	 */
	private int prevCondition;
	public int condition;
	private MyQuickAdapter adapter;
	private String searchStr;
    private String searchStrOrig;
	/**
	 * Set to APP_UPDATE or APP_CREATE when onCreate starts a database copy; either value defers
	 * fillData to BackapTask.onPostExecute, and the default 0 lets onCreate call it directly.
	 */
	public int update;
	public static final int APP_UPDATE = 3;
	public static final int APP_CREATE = 4;
	public static final int CODE_MAIN_ACT = 3;
	public static final int CODE_MAIN_ACTIVITY = 3;
	/**
	 * Version read from preferences in onCreate; firstFalse uses it to choose how to open the old
	 * database.
	 */
	int numBase;
	/**
	 * Readable database opened in fillData and queried by MyDataSource.getRowById; null until
	 * fillData has run.
	 */
	public SQLiteDatabase sqdb;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	public ProgressDialog asyncDialog;
	/**
	 * True while the list shows only pillowuser rows (set by restartAdapter()), false after
	 * restartAdapter(title, star); the fragment reads and writes it through getLongcClick and
	 * setLongClick.
	 */
	public Boolean longclick = false;
	/**
	 * delInput makes onStop clear the search focus after EditActivity is started; frame turns true
	 * once SqlTask1 has delivered the first cursor.
	 */
	public boolean delInput, frame;	
	
	public void onClick(View v)
		{

		// отправляем данные в 2 потока
		if(this.isOnline())
			{

			// The mail is sent on an AsyncTask because network work cannot run on the UI thread;
			// without a connection only the toast appears.
			sender_mail_async async_sending = new MainActivity.sender_mail_async();
			async_sending.execute();
			} else
			{
			Toast.makeText(MainActivity.this,
					"Требуется интернет соединение", Toast.LENGTH_LONG)
					.show();
			}

		}

	/**
	 * Empty-list view and its two buttons, looked up lazily from the list fragment's view by
	 * SqlTask2 on its first result.
	 */
	Button bn, bn0; 
	TextView ev;

	/**
	 * Stores the current DATABASE_VERSION, so the next launch finds numBase equal to it and skips
	 * the copy; apply writes asynchronously.
	 */
	private void writeSetting()
		{
		SharedPreferences.Editor editor = mSettings.edit(); // Создаем для
															// файла
															// настроек

		editor.putInt(APP_PREFERENCES_COUNTER, MyDatabase.DATABASE_VERSION); // записываем значение
													// счетчика под ключем
		editor.apply(); // применяем изменения

		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{

		super.onCreate(savedInstanceState);
		// 7 версия базы

		setContentView(R.layout.activity_main);

		
		// Тут перед тем как что либо делать вам необходимо проверить, разрешено ли пользователем
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			// The write permission is checked only when external storage is mounted; a refusal
			// ends the activity in onRequestPermissionsResult.
			int permissionStatus = ActivityCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionStatus != PackageManager.PERMISSION_GRANTED)
				{
				requestPermission(this);
				}
		}
		delInput = false;
		frame = false;
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		// The splash fragment is shown first, with a text resource in its arguments; SqlTask1
		// later replaces it with MyListFragment.
		fragment = new SplashFragment();
		Bundle args = new Bundle();
		
		int textspl;
		// Работаем с файлом настроек здесь
		condition = NO_SEARCH;
		

		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		BackapTask bts;

		
		
		// Chooses the startup work. Example: stored 3 below the current version gives
		// BACKAP_UPD_LOAD_OLD, a plain asset copy; stored 5 below it gives BACKAP_UPD_LOAD, which
		// keeps user data; no key gives BACKAP_LOAD; a stored value equal to or above the current
		// version starts no task and keeps the no_load_base text.
		if (mSettings.contains(APP_PREFERENCES_COUNTER))
			{
			numBase = mSettings.getInt(APP_PREFERENCES_COUNTER, 1);
			if (numBase < MyDatabase.DATABASE_VERSION)
				{
				// The new version is stored before the copy task runs, not after it finishes.
				writeSetting();
                textspl = R.string.upgrade_base;
				if (numBase < 4)
					{
					bts = new BackapTask();
					bts.setParam(null, this, BACKAP_UPD_LOAD_OLD);
					bts.execute();

					} else
					{
					bts = new BackapTask();
					bts.setParam(null, this, BACKAP_UPD_LOAD);
					bts.execute();

					}
				update = APP_UPDATE;
				} else
				{
                textspl = R.string.no_load_base;
				}

			} else
			{
			writeSetting();
			bts = new BackapTask();
			bts.setParam(null, this, BACKAP_LOAD);
			bts.execute();
			update = APP_CREATE;
			textspl = R.string.load_base;
			}

        args.putInt(STR_SPLASH, textspl);
        fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, fragment).commit();

		// When a copy task was started, fillData is left to BackapTask.onPostExecute, so the
		// adapter opens the database only after the file has been written.
		if (update != APP_UPDATE && update != APP_CREATE)
			fillData();


		}

	/**
	 * Replaces whatever sits in R.id.container, the splash fragment or the list, with f.
	 */
	public void replaceFragment(Fragment f)
		{

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, f).commit();
		}

	/**
	 * Opens sqdb and creates the adapter before initAdapter, because SqlTask1.onPostExecute hands
	 * its cursor to this adapter.
	 */
	private void fillData()
		{
		
		sqdb = MyDatabase.getDb(this).getReadableDatabase();
		adapter = new MyQuickAdapter(this, new MyDataSource());
		initAdapter();
		}

	class MyQuickAdapter extends QuickAdapter
		{

		public MyQuickAdapter(Context context, DataSource dataSource)
			{
			super(context, dataSource);

			}

		/**
		 * Stores the table name in QuickAdapter's table field; restartAdapter sets "pillow3" and
		 * restartAdapter() sets "pillowuser".
		 */
		public void setTable(String table)
			{
			this.table = table;
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
			return super.getView(position, convertView, parent);
			}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
			{
			// The row's three TextViews are cached in a ViewHolder tag so bindView does not look
			// them up again for each row.
			View view = getLayoutInflater().inflate(R.layout.list_row, null);
			ViewHolder vh = new ViewHolder();
			vh.tv = (TextView) view.findViewById(R.id.label_title);
			vh.tv2 = (TextView) view.findViewById(R.id.label_title2);
			vh.tv3 = (TextView) view.findViewById(R.id.label_title3);
			view.setTag(vh);
			return view;
			}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
			{
			// Column 2 is read as an int; for a row from getRowById it is the table index selected
			// as a constant after title and title_big.
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh != null)
				{
				// первичный КЛЮЧ нельзя запихивать в STRING ( лучше всего в INT
				// зашить через ресурс, тогда он сам преобразует в массив)
				vh.tv3.setText("" + cursor.getInt(2));
				vh.tv.setText(cursor.getString(cursor
						.getColumnIndex("title")));
				vh.tv2.setText(cursor.getString(cursor
						.getColumnIndex("title_big")));
				}

			}

		@Override
		public void restartAdapter(Cursor cursor)
			{
			super.restartAdapter(cursor);
			}

		@Override
		public void initAdapter(Cursor cursor)
			{
			super.initAdapter(cursor);
			}

		class ViewHolder
			{
			TextView tv, tv2, tv3;
			}

		}

	public class MyDataSource implements QuickAdapter.DataSource
		{

		public MyDataSource()
			{
			}

		@Override
		public Cursor getRowById(int rowId, int table)
			{
			// Example: rowId 12 and table 1 give "SELECT title,title_big,1 FROM " plus arrtable[1]
			// plus " WHERE _id = ?" with "12" bound; the table index is pasted into the SQL, so it
			// must be a valid index into arrtable.
			Cursor c = sqdb.rawQuery("SELECT title,title_big," + table
					+ " FROM " + QuickAdapter.arrtable[table] + " WHERE _id = ?",
					new String[] { Integer.toString(rowId), });

			return c;
			}

		}

	@Override
	public MyQuickAdapter getAdapter()
		{

		// Null until fillData has run, which after a first install or upgrade is only when the
		// copy task ends.
		return adapter;
		}

	@Override
	public void statEditActivity(long id, int idTable)
		{

		// delInput is set so that onStop, when EditActivity covers this screen, clears focus from
		// the search view.
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("keyId", id);
		intent.putExtra("keyTable", idTable);
		startActivity(intent);
		delInput = true;
		}

	/**
	 * Upper-cased because queries match title_upper; the original text is kept for the mail and
	 * the browser. An empty string switches to NO_SEARCH and lists everything again.
	 */
	@Override
	public int searchStart(String s)
		{
		searchStrOrig = s;
		searchStr = s.toUpperCase();
		// myIcon stays 0 unless the star item exists and the previous mode was SEARCH or
		// NO_SEARCH; then prevCondition is cleared and list_star is returned so the star icon can
		// be reset.
		int myIcon = 0;
		if (actionStar != null)
			{

			if (prevCondition != 0)
				{
				if (prevCondition == SEARCH || prevCondition == NO_SEARCH)
					{
					prevCondition = 0;
					myIcon = R.drawable.list_star;
					}
				}
			}

		// An empty string lists all rows; otherwise the upper-cased text is searched, so "asp" is
		// matched as "ASP" against title_upper.
		if (s.length() == 0)
			{
			condition = NO_SEARCH;
			restartAdapter(null, null);
			} else
			{
			condition = SEARCH;
			restartAdapter(searchStr, null);
			}
		return myIcon;
		}

	@Override
	public void startIssueDialog()
		{
		FragmentManager manager = getSupportFragmentManager();
		MyDialogHelp myDialogHelp = new MyDialogHelp();
		myDialogHelp.show(manager, "dialog_ifohelp");
		}

	@Override
	public int startStar(int id)
		{
		int icon = 0;
		// Only the action_star branch sets a nonzero icon. Example: in SEARCH, a press gives STAR
		// with prevCondition SEARCH, returns del_star and lists starred rows; a second press
		// restores SEARCH, returns list_star and runs the unfiltered query.
		if (id == R.id.action_star)
			{

			if (condition == SEARCH)
				{
				condition = STAR;
				prevCondition = SEARCH;
				icon = R.drawable.del_star;

				} else if (condition == NO_SEARCH)
				{
				condition = STAR;
				prevCondition = NO_SEARCH;
				icon = R.drawable.del_star;

				} else if (condition == STAR)
				{
				condition = prevCondition;
				icon = R.drawable.list_star;
				} else
					icon = R.drawable.list_star;

			if (condition == STAR)
				restartAdapter(null, "1");
			else
				restartAdapter(null, null);

			} else if (id == R.id.action_list)
			{

			// Shows only pillowuser rows and sets longclick to true.
			restartAdapter();

			} else if (id == R.id.action_setting)
			{
			Intent intent = new Intent(this, Preferences.class);
			startActivity(intent);

			} else if (id == R.id.action_browser)
			{
			Intent intent = new Intent(this,
					cc.dratelio.jenerics.browser.MainActivity.class);
			startActivityForResult(intent, CODE_MAIN_ACTIVITY);

			} else if (id == R.id.tool_backap)
			{
			// Same directory choice as getDirLoc: the default unless the custom-directory
			// preference is on.
			String directoryLocation = DirectoryHelper.DEFAULT_DIR;
			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (sharedPreferences.getBoolean(
					"is_custom_storage_dir", false))
				{
				directoryLocation = sharedPreferences.getString(
						"custom_storage_dir",
						DirectoryHelper.DEFAULT_DIR);
				}
			BackapTask bt;
			bt = new BackapTask();
			bt.setParam(directoryLocation, this, BACKAP_NO_UPD);
			bt.execute();
			} else if (id == R.id.tool_creat_back)
			{
			// PuthDialog asks for the directory to import from; its OK button calls
			// startBackapTask with the text entered.
			PuthDialog pd = new PuthDialog();
			pd.context = this;
			FragmentManager manager = getSupportFragmentManager();
			pd.show(manager, "");
			// Диалог с путем и двумя кнопками ок, и создать путь


			}


		return icon;
		}


	@Override
	public void startFragment()
		{

		replaceFragment(fragment);

		}

	protected void moveFocusAll()
		{
		// Does nothing until SqlTask1 has created the list fragment.
		if (myFragment != null)
			{
			SearchView sw = myFragment.getSeachView();
			sw.clearFocus();
			}

		}

	@Override
	protected void onStop()
		{
		super.onStop();
		// The search focus is cleared only after EditActivity was started, and the flag is reset
		// so later stops leave the focus alone.
		if (delInput)
			{
			moveFocusAll();
			delInput = false;
			}

		}

	protected boolean isOnline()
		{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which counts as offline.
		if (netInfo != null && netInfo.isConnected())
			{
			return true;
			} else
			{
			return false;
			}
		}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, then flushes and closes both streams,
	 * so callers must not use them again. Example: 2500 bytes are written as 1024, 1024 and 452.
	 */
	public static void writeExtractedFileToDisk(InputStream in,
			OutputStream outs) throws IOException
		{
		byte[] buffer = new byte[1024];
		int length;

		while ((length = in.read(buffer)) > 0)
			{
			outs.write(buffer, 0, length);
			}

		outs.flush();
		outs.close();
		in.close();

		}

	private class sender_mail_async extends AsyncTask<Object, String, Boolean>
		{
		ProgressDialog WaitingDialog;

		@Override
		protected void onPreExecute()
			{
			// The modal spinner stays up until onPostExecute dismisses it.
			WaitingDialog = ProgressDialog.show(MainActivity.this,
					"Отправка данных", "Отправляем сообщение...", true);
			}

		@Override
		protected void onPostExecute(Boolean result)
			{

			WaitingDialog.dismiss();
			Toast.makeText(MainActivity.this, "Отправка завершена!!!",
					Toast.LENGTH_LONG).show();

			}

		// Toast можно показать только из главного потока
		private void showSendError()
			{
			runOnUiThread(new Runnable()
				{
				@Override
				public void run()
					{
					Toast.makeText(MainActivity.this,
							"Ошибка отправки сообщения!", Toast.LENGTH_SHORT)
							.show();
					}
				});
			}

		@Override
		protected Boolean doInBackground(Object... params)
			{

			try
				{

				String title_send = "Нужное лекарство";
				// Requests shorter than two characters get only the error toast. The mail body
				// uses searchStrOrig, the text as typed before upper-casing.
				if (searchStr == null || searchStr == ""
						|| searchStr.length() < 2)
					{
					showSendError();
				} else
					{

					String text_send = "Добавьте пожалуйста в базу лекарство - "
							+ searchStrOrig;
					String email_send = "sender@mail.example";
					String email_send_to = "recipient@mail.example";
					String email_send_pass = "YOUR_MAIL_PASSWORD";

					MailSenderClass sender = new MailSenderClass(email_send,
							email_send_pass);

					sender.sendMail(title_send, text_send, email_send,
							email_send_to, "");
					}

				} catch (Exception e)
				{
				showSendError();
				}
			// The Boolean result is not read by onPostExecute.
			return false;
			}
		}

	// Как только адаптер проиниц, передаем курсор в главный фрагмент
	class SqlTask1 extends AsyncTask<Void, Void, Cursor>
		{
		/**
		 * SQL for the first list load, set by initAdapter before execute.
		 */
		public String taskSearch;

		@Override
		protected Cursor doInBackground(Void... params)
			{

			// Uses the static MyDatabase.database rather than sqdb; the query runs off the UI
			// thread and the cursor goes back to the UI thread.
			SQLiteDatabase db = MyDatabase.database.getReadableDatabase();
			Cursor c = db.rawQuery(taskSearch, null);

			return c;
			}

		@Override
		protected void onPostExecute(Cursor result)
			{
			super.onPostExecute(result);
			// The fragment is created only on the first result, replacing the splash; later loads
			// go through SqlTask2 and keep the same fragment.
			adapter.initAdapter(result);
			if (myFragment == null)
				{
				myFragment = new MyListFragment();
				replaceFragment(myFragment);
				}
			
			frame = true;
			}

		}

	class SqlTask2 extends AsyncTask<Void, Void, Cursor>
		{

		public String taskSearch;
		/**
		 * Bind arguments for taskSearch; null when the SQL has no placeholders.
		 */
		public String[] taskArgs;

		@Override
		protected Cursor doInBackground(Void... params)
			{

			SQLiteDatabase db = MyDatabase.database.getReadableDatabase();
			Cursor c = db.rawQuery(taskSearch, taskArgs);

			return c;
			}

		@Override
		protected void onPostExecute(Cursor result)
			{
			super.onPostExecute(result);
			adapter.restartAdapter(result);
			// The views are looked up once, which needs myFragment and its view to exist already,
			// as SqlTask1 ensures.
			if (ev == null) {
				ev = (TextView) myFragment.getView().findViewById(R.id.emptyView);
				bn = (Button) myFragment.getView().findViewById(R.id.button1);
				bn0 = (Button) myFragment.getView().findViewById(R.id.button0);
			}
			
			// An empty result outside STAR mode shows the empty view and its buttons or, with the
			// avtomatic_start_br preference on, opens the browser with the search text; an empty
			// starred list, like any non-empty result, hides them.
			if (result.getCount() == 0 && condition!=MainActivity.STAR)
				{
				final SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				if(!sharedPreferences.getBoolean("avtomatic_start_br",
						false)) {

					ev.setVisibility(View.VISIBLE);
					bn.setVisibility(View.VISIBLE);
					bn0.setVisibility(View.VISIBLE);
				} else
				{
					Intent intent = new Intent(MainActivity.this, cc.dratelio.jenerics.browser.MainActivity.class);
					intent.putExtra("slowo_search", searchStrOrig);
					startActivityForResult(intent, CODE_MAIN_ACTIVITY);

					}
			} else {
				ev.setVisibility(View.GONE);
				bn.setVisibility(View.GONE);
				bn0.setVisibility(View.GONE);
					}
			}

		}



	public void initAdapter()
		{
		SqlTask1 sqts = new SqlTask1();
		// Example of the result: pillowuser ids tagged 0 and then pillow3 ids tagged 1, each part
		// sorted by title_upper; the tag is the second column.
		sqts.taskSearch = "Select * FROM (SELECT _id, 0 FROM pillowuser"
				+ " ORDER by title_upper"
				+ ") UNION ALL SELECT * FROM (SELECT _id, 1 FROM "
				+ "pillow3 ORDER BY title_upper)";

		sqts.execute();

		}

	/**
	 * title takes precedence over star, and star is only tested for null, so any non-null value
	 * selects starred rows.
	 */
	public void restartAdapter(String title, String star)
		{
		longclick = false;
		String sql;
		String[] args = null;
		adapter.setTable("pillow3");
		if (title != null)
			{

			sql = "SELECT * FROM(SELECT _id, 0 FROM pillowuser WHERE "
					+ "(title_upper LIKE ?) ORDER BY "
					+ "CASE WHEN title_upper LIKE ? THEN 0 "
					+ "WHEN title_upper LIKE ? THEN 1 "
					+ "ELSE 2 END"
					+ ")UNION ALL SELECT * FROM(SELECT _id, 1 FROM pillow3"
					+ " WHERE (title_upper LIKE ?) ORDER BY "
					+ "CASE WHEN title_upper LIKE ? THEN 0 "
					+ "WHEN title_upper LIKE ? THEN 1 "
					+ "ELSE 2 END"
					+ ")";
			// Example: title "ASP" binds "%ASP%", "ASP%" and "%ASP" for each table. The CASE ranks
			// titles starting with ASP first (0), then those ending with it (1), then the rest
			// (2), so "ASPIRIN" sorts before "CASP", which sorts before "CASPER".
			args = new String[] { "%" + title + "%", title + "%", "%" + title,
					"%" + title + "%", title + "%", "%" + title };

		} else if (star != null)
			{
			// "WHERE star" keeps rows whose star value is nonzero.
			sql = "Select * FROM (SELECT _id, 0 FROM pillowuser"
					+ " WHERE star ORDER by title_upper"
					+ ") UNION ALL SELECT * FROM (SELECT _id, 1 FROM "
					+ "pillow3 WHERE star ORDER BY title_upper)";


		} else
			{
			sql = "Select * FROM (SELECT _id, 0 FROM pillowuser"
					+ " ORDER by title_upper"
					+ ") UNION ALL SELECT * FROM (SELECT _id, 1 FROM "
					+ "pillow3 ORDER BY title_upper)";

			}
		SqlTask2 sqts = new SqlTask2();
		sqts.taskSearch = sql;
		sqts.taskArgs = args;
		sqts.execute();

		}

	/**
	 * Lists only user rows; longclick is set so the fragment can tell this mode from the combined
	 * list.
	 */
	public void restartAdapter() {

		longclick = true;
		adapter.setTable("pillowuser");
		String sql = "SELECT _id, 0 FROM pillowuser ORDER BY title_upper";
		SqlTask2 sqts = new SqlTask2();
		sqts.taskSearch = sql;
		sqts.execute();

	}

	@Override
	public Boolean getLongcClick() {
		return longclick;
	}

	public void onClick2(View v)
		{
		// Opens the browser with the original search text, which is null if nothing has been
		// searched yet.
		Intent intent = new Intent(this, cc.dratelio.jenerics.browser.MainActivity.class);
		intent.putExtra("slowo_search", searchStrOrig);
		startActivityForResult(intent, CODE_MAIN_ACTIVITY);

			}




	@Override
	public void setLongClick(Boolean click)
		{
		longclick = click;
		}

	// Удаление записи
	class DeleteTask extends AsyncTask<Void, Void, Boolean>
		{
		public long id;

		@Override
		protected void onPostExecute(Boolean result)
			{
			if (result)
				{
				DebagClass.lTost(MainActivity.this, "Удалено");

				} else
					DebagClass.lTost(MainActivity.this, "Не удалено");

			}

		@Override
		protected Boolean doInBackground(Void... params)
			{
			HashMap<String, String> arrOtherInfo = new HashMap<String, String>();
			
			// The row's other_info is read before the delete, because its DIRECTORY entry locates
			// the files stored for this record.
			Cursor c = MyDatabase.getDb(MainActivity.this).getId((int)id, "pillowuser");
			if (c != null && c.getCount() > 0) {
			
			String otherInfo0 = c.getString(c.getColumnIndex("other_info"));
			if (otherInfo0 != null && !otherInfo0.equals("") && !otherInfo0.equals("null")) {
				// Values of 10 characters or fewer are not parsed, so such rows delete no
				// directory.
				if (otherInfo0.length() > 10) {
				
				arrOtherInfo = MyDatabase.parseOtherInfo(otherInfo0);
				
				
				}
			}
			if (arrOtherInfo.size() > 0) {
				// Example: getDirLoc() "/data/" and DIRECTORY "item/page.html" delete the
				// directory "/data/item".
				DirectoryHelper.deleteDirectory( new File(getDirLoc() + arrOtherInfo.get("DIRECTORY")).getParentFile());
				}
			
			}
			// берем путь, берем параметр папка, удаляем папку
			if (c != null)
			c.close();
			int rows;
			rows = MyDatabase.getDb(MainActivity.this).deleteCure(id);
			// Success means deleteCure removed at least one row.
			if (rows > 0)
				return true;
			else
				return false;
				}
		}

	@Override
	public void deleteCure(long id)
		{
		
		// Runs the delete on a background task; this method does not refresh the list.
		DeleteTask dt = new DeleteTask();
		dt.id = id;
		dt.execute();

		}

	@Override
	public void restartAdapterFragment()
		{
		restartAdapter();
				}

	@Override
	public void startBrowserActivity(int id)
		{
		Intent intent = new Intent(this,
				cc.dratelio.jenerics.browser.MainActivity.class);
		// id_redact names the record the browser opens; on return onActivityResult reloads the
		// list.
		intent.putExtra("id_redact", id);
		startActivityForResult(intent, CODE_MAIN_ACT);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		
		// CODE_MAIN_ACT and CODE_MAIN_ACTIVITY are both 3, so a return from any browser launch
		// here reruns the unfiltered query.
		if (requestCode == CODE_MAIN_ACT)
			{
			restartAdapter(null, null);
			}
		
		}


	/**
	 * The result is 1 on success, -1 when the zip is missing, -2 when the zip has no entry, and -3
	 * on a caught JSON or IO error.
	 */
	class BackapTask extends AsyncTask<Void, Void, Integer>
		{

		String directoryLoc;
		Context context;

		/**
		 * Must be called before execute, since onPreExecute and doInBackground read backapType and
		 * directoryLoc.
		 */
		public void setParam(String puth, Context con, int x)
			{
			directoryLoc = puth;
			context = con;
			backapType = x;
			}

		int backapType;
		/**
		 * Holds the backup being written or read.
		 */
		JSONObject mainJSON;

		@Override
		protected Integer doInBackground(Void... params)
			{
			try
				{
				// Если 0 и путь не равен null, архивируем в путь
				if (backapType == BACKAP_NO_UPD)
					{
					// Export: a version field plus one array per non-empty table goes into
					// directoryLoc + FILE_NAME, Zip.createZip packs it, and the plain JSON is then
					// deleted so only the zip remains.
					mainJSON = new JSONObject();

					mainJSON.put("version", MyDatabase.DATABASE_VERSION);
					JSONArray jsonarray;
					jsonarray = createJson();
					if (jsonarray != null)
						mainJSON.put("pillow3", jsonarray);
					jsonarray = createJson2();
					if (jsonarray != null)
						mainJSON.put("pillowuser", jsonarray);
					jsonarray = createJson3();
					if (jsonarray != null)
						mainJSON.put("jeneric_table", jsonarray);
					writeToFIle(mainJSON);

					Zip.createZip(FILE_NAME, directoryLoc);
					deleteFile(null);


					} else if (backapType == BACKAP_UPD_MENU)
					{
					// Import: the zip is unpacked to FILE_NAME in the same directory, parsed, and
					// applied as stars, then deletNote, then user rows, then jeneric links; the
					// unpacked JSON is deleted afterwards.
					String puthZip = directoryLoc + FILE_NAME_ZIP;
					String puthFile = directoryLoc + FILE_NAME;
					File fileZip = new File(puthZip);
					if (!fileZip.exists())
						{
						return -1;
						}
					InputStream is = new FileInputStream(puthZip);
					ZipInputStream zis = Zip.getFileFromZip(is);
					if (zis == null)
						{
						return -2;
						} else
						writeExtractedFileToDisk(zis, new FileOutputStream(
								puthFile));

					String json = readUsingBufferedReader(puthFile);
					mainJSON = new JSONObject(json);
					MyDatabase mdb = MyDatabase.getDb(context);
					if (mainJSON.has("pillow3"))
						mdb.updStar(mainJSON.getJSONArray("pillow3"));
					mdb.deletNote();
					if (mainJSON.has("pillowuser"))
						mdb.updUsers(mainJSON.getJSONArray("pillowuser"));
					if (mainJSON.has("jeneric_table"))
						mdb.updJenerics(mainJSON.getJSONArray("jeneric_table"));
					deleteFile(null);

					} else if (backapType == BACKAP_LOAD)
					{
					// First install and upgrades from a version below 4 only copy the asset
					// database, so no user data is carried over.
					firstTrue();

					} else if (backapType == BACKAP_UPD_LOAD_OLD)
					{

					firstTrue();

				} else if (backapType == BACKAP_UPD_LOAD)
					{

					// The three tables are read into mainJSON before copyDatabaseFromAssets writes
					// the new file, then applied through MyDatabase in the same order as an
					// import.
					mainJSON = new JSONObject();

					mainJSON.put("version", MyDatabase.DATABASE_VERSION);
					JSONArray jsonarray;
					jsonarray = createJson();
					if (jsonarray != null)
						mainJSON.put("pillow3", jsonarray);
					jsonarray = createJson2();
					if (jsonarray != null)
						mainJSON.put("pillowuser", jsonarray);
					jsonarray = createJson3();
					if (jsonarray != null)
						mainJSON.put("jeneric_table", jsonarray);

					copyDatabaseFromAssets();

					MyDatabase mdb = MyDatabase.getDb(context);
					if (mainJSON.has("pillow3"))
						mdb.updStar(mainJSON.getJSONArray("pillow3"));
					mdb.deletNote();
					if (mainJSON.has("pillowuser"))
						mdb.updUsers(mainJSON.getJSONArray("pillowuser"));
					if (mainJSON.has("jeneric_table"))
						mdb.updJenerics(mainJSON.getJSONArray("jeneric_table"));

					}
				} catch (JSONException e)
				{
				e.printStackTrace();
				return -3;
				} catch (IOException e)
				{
				e.printStackTrace();
				return -3;
				}
			// Caught JSON and IO exceptions give -3; with -1 (no zip) and -2 (no entry in the zip)
			// they show the error toast.
			return 1;
			}

		@Override
		protected void onPreExecute()
			{
			super.onPreExecute();
			// Only the export and import show a progress dialog; startup copies run behind the
			// splash fragment.
			if (backapType == BACKAP_NO_UPD)
				showPrDialog("Копирование базы данных для бэкапа. Подождите...");
			else if (backapType == BACKAP_UPD_MENU)
				showPrDialog("Копирование базы данных из бэкапа. Подождите...");

			}

		@Override
		protected void onPostExecute(Integer result)
			{
			super.onPostExecute(result);
			closePrDialog();

			// Startup copies call fillData here, so the list opens only after the file exists; an
			// import reloads the list with the unfiltered query.
			if (backapType == BACKAP_LOAD || backapType == BACKAP_UPD_LOAD || backapType == BACKAP_UPD_LOAD_OLD)
				fillData();
			if (backapType == BACKAP_UPD_MENU)
				restartAdapter(null, null);
			if (result == 1)
				DebagClass
						.lTost(context, "База данных скопирована");
			else
				DebagClass
						.lTost(context, "Ошибка копирования базы данных");

			}



		private String readUsingBufferedReader(String fileName)
				throws IOException
			{
			// Lines are joined with the platform separator. Example: lines "a" and "b" build
			// "a\nb\n", and the trim below leaves "a\nb".
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			StringBuilder stringBuilder = new StringBuilder();
			String line;

			String ls = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null)
				{
				stringBuilder.append(line);
				stringBuilder.append(ls);
				}
			// Drops the last appended separator. An empty file gives "", which the JSON parser
			// rejects.
			if (stringBuilder.length() > 0)
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			reader.close();
			return stringBuilder.toString();
			}

		public void writeToFIle(JSONObject mainJson) throws IOException
			{

			String mFilename = directoryLoc + FILE_NAME;
			File file = new File(mFilename);
			// Creates the directory chain so the FileWriter can open the file in a directory that
			// does not exist yet.
			file.getParentFile().mkdirs();
			FileWriter fr = null;
			BufferedWriter br = null;
			String data = mainJson.toString();
			try
				{
				fr = new FileWriter(file);
				br = new BufferedWriter(fr);
				br.write(data);
				} catch (IOException e)
				{

				e.printStackTrace();
				// The error is logged and thrown on, so doInBackground returns -3 and the zip step
				// is skipped.
				throw e;
				} finally
				{
				try
					{
					// The BufferedWriter is closed first so its buffer is flushed into the
					// FileWriter before that is closed.
					if (br != null)
						br.close();
					if (fr != null)
						fr.close();
					} catch (IOException e)
					{
					e.printStackTrace();
					}
				}
			}

		/**
		 * This method, not the activity's Context.deleteFile, is the one the calls in
		 * doInBackground reach; null means the temporary JSON file in directoryLoc.
		 */
		public void deleteFile(String strPuth)
			{
			String s;
			if (strPuth == null)
				s = directoryLoc + FILE_NAME;
			else
				s = strPuth;
			File file = new File(s);
			file.delete();
			}

		/**
		 * Serialises every pillowuser column; a table with no rows gives null, so the key is left
		 * out of the backup.
		 */
		public JSONArray createJson2() throws JSONException
			{
			JSONObject json2;

			JSONArray jsonarray2 = new JSONArray();
			Cursor c2 = MyDatabase.getDb(MainActivity.this).getPilloWUser();
			if (c2 != null && c2.getCount() > 0)
				{
				while (c2.moveToNext())
					{
					
					int _id2 = c2.getInt(c2.getColumnIndex("_id"));
					int star2 = c2.getInt(c2.getColumnIndex("star"));
					String title2 = c2.getString(c2.getColumnIndex("title"));
					String title_big = c2.getString(c2.getColumnIndex("title_big"));
					String title_upper = c2.getString(c2.getColumnIndex("title_upper"));
					String subst = c2.getString(c2.getColumnIndex("substance"));
					String all_desc = c2.getString(c2.getColumnIndex("all_description"));
					String jenericId = c2.getString(c2.getColumnIndex("jeneric_id"));
					String otherInfo = c2.getString(c2.getColumnIndex("other_info"));
					
					json2 = new JSONObject();
					json2.put("_id", _id2);
					json2.put("star", star2);
					json2.put("title", title2);
					json2.put("title_big", title_big);
					json2.put("title_upper", title_upper);
					json2.put("substance", subst);
					json2.put("all_description", all_desc);
					json2.put("jeneric_id", jenericId);
					json2.put("other_info", otherInfo);
					jsonarray2.put(json2);
					
					}
				
				}else jsonarray2 = null;
			if (c2 != null)
				c2.close();
			
			return jsonarray2;
			
			}
		
		/**
		 * Serialises the jeneric_table link rows as four ints each; no rows gives null.
		 */
		public JSONArray createJson3() throws JSONException 
			{
			JSONObject json3;

			JSONArray jsonarray3 = new JSONArray();
			Cursor c3 = MyDatabase.getDb(MainActivity.this).getJenericTable();
			if (c3 != null && c3.getCount() > 0)
				{
				while (c3.moveToNext())
					{
					
					int _id2 = c3.getInt(c3.getColumnIndex("id2"));
					int j2 = c3.getInt(c3.getColumnIndex("jeneric_id2"));
					int _id1 = c3.getInt(c3.getColumnIndex("id1"));
					int j1 = c3.getInt(c3.getColumnIndex("jeneric_id1"));
					
					
					json3 = new JSONObject();
					json3.put("id2", _id2);
					json3.put("jeneric_id2", j2);
					json3.put("id1", _id1);
					json3.put("jeneric_id1", j1);
					
					jsonarray3.put(json3);
					
					}
				
				}else jsonarray3 = null;
			if (c3 != null)
				c3.close();
			
			return jsonarray3;
			
			}
		
		/**
		 * Keeps only _id and star of pillow3, the values an import or upgrade puts back onto the
		 * fresh copy.
		 */
		public JSONArray createJson() throws JSONException
			{
			Cursor c1 = MyDatabase.getDb(MainActivity.this).getPillow3();
			JSONObject j;
			JSONArray jsonarray = new JSONArray();

			if (c1 != null && c1.getCount() > 0)
				{

				while (c1.moveToNext())
					{

					int _id = c1.getInt(c1.getColumnIndex("_id"));
					int star = c1.getInt(c1.getColumnIndex("star"));
					j = new JSONObject();
					j.put("_id", _id);
					j.put("star", star);
					jsonarray.put(j);
					}
				}else jsonarray = null;
				if (c1 != null)
					c1.close();
			return jsonarray;
			}
		private void copyDatabaseFromAssets() throws SQLiteAssetException
		{
		
        // The target is the app-specific external files directory, so the copy ends up at that
        // path plus "/jeneric3.db".
        String mDatabasePath = context.getExternalFilesDir(null).getAbsolutePath();
		
		String name = "jeneric3.db";
			String assetPath = "databases" + "/" + name;

			InputStream is = null;
			boolean isZip = false;

			// The asset is tried as databases/jeneric3.db, then with .zip, then with .gz; if none
			// opens, a SQLiteAssetException carries the last failure's stack trace.
			try {
				// If this is a zip file, then this will fail, and is reattempted in the
				// catch statement below.
				is = context.getAssets().open(assetPath);
			}
			catch (IOException ex) {
				// Check for zip file if DB was compressed.
				try {
					is = context.getAssets().open(assetPath + ".zip");
					isZip = true;
				} catch (IOException ex2) {
					try {
						is = context.getAssets().open(assetPath + ".gz");
					} catch (IOException ex3) {
						final SQLiteAssetException se = new SQLiteAssetException(
								"Missing " + assetPath + " file (or .zip, .gz archive) in assets, or target folder not writable"
						);
						se.setStackTrace(ex3.getStackTrace());
						throw se;
					}
				}
			}

			try {
				File file = new File(mDatabasePath + "/");
				   if (!file.exists()) {

				       file.mkdir();
				   }
				// For a zip, the single database entry is extracted; an archive with no entry is
				// an error.
				if (isZip) {
					ZipInputStream zis = Zip.getFileFromZip(is);
					if (zis == null) {
						throw new SQLiteAssetException(
								"Archive is missing a SQLite database file");
					}
					writeExtractedFileToDisk(zis, new FileOutputStream(mDatabasePath + "/" + name));
				} else {
					writeExtractedFileToDisk(is,
							new FileOutputStream(mDatabasePath + "/" + name));
				}

			}catch (IOException e2) {
				 // A write failure is thrown on, as a missing asset is, so no caller goes on with
				 // a missing or truncated database.
				 Log.d("Pipec","pizdec");
				 throw new SQLiteAssetException("Unable to write " + mDatabasePath + "/" + name);}
		}

		/**
		 * Used for a first install and for upgrades from versions below 4.
		 */
		public void firstTrue()
			{

			copyDatabaseFromAssets();
		
			}
		
		
		/**
		 * Keeps favourites across an asset copy: ids of starred pillow3 rows are collected from
		 * the current database, the database is closed when it is an old one, the asset file is
		 * copied, and star = 1 is set again for each id. Example: starred ids 5 and 9 give two
		 * UPDATE statements.
		 */
		public void firstFalse()
			{
			String table = "pillow3";
			MyDatabase mdb;
			if (numBase < 4)
				mdb = new MyDatabase(context,numBase);
				else mdb = new MyDatabase(context);
			ArrayList<Integer> convertToList = new ArrayList<Integer>();
			Cursor cursUser = mdb.getPilloWUser();
			Cursor cursJeneric = mdb.getJenericTable();
			Cursor crsQuery = mdb.getWritableDatabase().rawQuery("SELECT _id FROM pillow3 WHERE star = ?",
					new String[] { "1" });
			if (crsQuery != null && crsQuery.getCount() > 0)
				{
				while (crsQuery.moveToNext())
					{
					int _id2 = crsQuery.getInt(crsQuery.getColumnIndex("_id"));
					convertToList.add(_id2);
					
					}
				}
			crsQuery.close();
			if (numBase < 4) {
				mdb.close();
				mdb = null;
				}
			
			copyDatabaseFromAssets();
			if (numBase < 4)
				mdb = new MyDatabase(context);
			// Восстанавливаем отметки избранного в новой базе
			if (convertToList.size() > 0) {
			for (Integer x:convertToList) {
				mdb.getWritableDatabase().execSQL("UPDATE " + table + " SET star = 1 WHERE _id = " + x);
				}
			}
			
			if (cursUser != null && cursUser.getCount() > 0)
				cursUser.getString(cursUser.getColumnIndex("title"));
				
			if (cursUser != null)
			cursUser.close();
			if (cursJeneric != null)
			cursJeneric.close();
			if (crsQuery != null)
			crsQuery.close();
		
			}
		
		
			}
		

	public String getDirLoc()
		{
		// The default directory is used unless the custom-directory preference is on; DeleteTask
		// and PuthDialog both rely on this.
		String directoryLocation = DirectoryHelper.DEFAULT_DIR;
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (sharedPreferences.getBoolean(
				"is_custom_storage_dir", false))
			{
			directoryLocation = sharedPreferences.getString(
					"custom_storage_dir",
					DirectoryHelper.DEFAULT_DIR);
			}
		return directoryLocation;
		}

	public static class PuthDialog extends DialogFragment
		{
		
		Context context;
		
		/**
		 * context is the MainActivity, cast back to call getDirLoc and startBackapTask; it is
		 * taken again here, as a rotation recreates the dialog without it.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			context = getActivity();
			android.support.v7.app.AlertDialog.Builder builder;
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater
					.inflate(R.layout.dialog_puth, null);
				// The field is prefilled with the current backup directory.
				final EditText pet = (EditText) view.findViewById(R.id.puthEt);
				MainActivity ma = (MainActivity) context;
				pet.setText(ma.getDirLoc());
				Button btnok = (Button) view
						.findViewById(R.id.warnOk);
				Button btncancel = (Button) view
						.findViewById(R.id.warnCancel);
				btnok.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						
						MainActivity ma = (MainActivity) context;
						String dl = pet.getText().toString();
						// Empty text, or text for which SetupClasses.searchSpace returns non-null,
						// becomes null; BackapTask then builds a path beginning with the text
						// "null" and returns -1 unless such a file exists.
						if (dl == null || dl.equals("")) {
							dl = null;
							} else {
							if (SetupClasses.searchSpace(dl) != null)
								dl = null;
							}
						ma.startBackapTask(dl);
						dismiss();
						
						}

					});
				btncancel.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						
						dismiss();
						}

					});
			
					builder.setView(view);

				builder.setCancelable(true);
					return builder.create();
					
			}

		
		}
	
	/**
	 * Shows the help layout in a cancelable dialog; startIssueDialog opens it.
	 */
	public static class MyDialogHelp extends DialogFragment
		{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater
					.inflate(R.layout.dialog_info_help, null);

			builder.setView(view);
			builder.setCancelable(true);
			return builder.create();
			}

		}

	/**
	 * Starts an import from dl, which is null when PuthDialog rejected the text.
	 */
	public void startBackapTask(String dl)
		{
		BackapTask bt;
		bt = new BackapTask();
		bt.setParam(dl, this, BACKAP_UPD_MENU);
		bt.execute();
		}

	public void showPrDialog(String mes)
		{
		// Each call creates a new dialog and replaces the reference, so closePrDialog dismisses
		// only the latest one.
		asyncDialog = new ProgressDialog(this);

		asyncDialog.setCanceledOnTouchOutside(false);

		asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		asyncDialog.setMessage(mes);
		asyncDialog.show();

		}

	public void closePrDialog()
		{
		if (asyncDialog != null)
			asyncDialog.dismiss();
		}
	
	private static void requestPermission(final Context context)
		{
		// When the system says a rationale is due, an explanation dialog is shown first and its
		// button makes the request; otherwise the request is made at once.
		if (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context),
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setMessage(context.getResources().getString(R.string.permission_storage));
			alertBuilder.setPositiveButton(R.string.tamam, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					ActivityCompat.requestPermissions(((Activity) context),
							new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_WRITE_EXTERNAL_STORAGE);

					}
				});
			alertBuilder.show();
			}
		else  ActivityCompat.requestPermissions(((Activity) context),
				new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				REQUEST_WRITE_EXTERNAL_STORAGE);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			case REQUEST_WRITE_EXTERNAL_STORAGE:
					// An empty grantResults array, as when the request is interrupted, counts as a
					// refusal, and the activity finishes after the failure toast.
					if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						Toast.makeText(this, getResources().getString(
								R.string.permission_storage_success), Toast.LENGTH_SHORT).show();
						} else
						{
						Toast.makeText(this, getResources().getString(
								R.string.permission_storage_failure), Toast.LENGTH_SHORT).show();
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
						finish();

				}
			break;
			}
		}

	}
