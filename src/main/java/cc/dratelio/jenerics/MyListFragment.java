/*
 * Shows a ListView whose adapter comes from the host activity, loads an ad banner above it, and
 * passes list clicks, long clicks, search text and menu actions to the host through
 * ToActivityInterface, which the host is cast to in onAttach. A plain click opens the edit screen
 * only while the host's long-click flag is off. A long click, while that flag is on, opens a
 * retained dialog that offers edit, browser or delete for the pressed row. Menu selections and
 * search queries let the host return a drawable id that replaces the star action icon, and a
 * return of 0 leaves the icon unchanged.
 */
package cc.dratelio.jenerics;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 *  класс для заполнения ListView
 */
public class MyListFragment extends android.support.v4.app.Fragment implements ListView.OnItemClickListener, SearchView.OnQueryTextListener, AdapterView.OnItemLongClickListener {

     /**
      * Assigned only in onCreateOptionsMenu, so it and getSeachView give null until the options
      * menu has been built.
      */
     SearchView searchView;
     /**
      * Star menu item whose icon is swapped for any nonzero drawable id the host returns from
      * startStar or searchStart; it is assigned only when the options menu is created.
      */
     private MenuItem actionStar;
     /**
      * Host activity seen through the callback interface; the clicks, dialog actions and menu and
      * search handlers all reach the host through this field.
      */
     private ToActivityInterface activity;
     private String searchStr;
     //===========CallBack===================================
     public  interface ToActivityInterface  {
        /**
         * Adapter the fragment sets on its ListView in onCreateView; the fragment does not create
         * one itself.
         */
        MainActivity.MyQuickAdapter getAdapter();
        /**
         * Receives the selected menu item id and returns a drawable id for the star icon, or 0 to
         * keep the current icon.
         */
        int startStar (int id);
        /**
         * Same contract as startStar, but it receives the current search text.
         */
        int searchStart (String search_arg);
        /**
         * Flag that picks the behaviour: when false, plain clicks open the edit screen; when true,
         * plain clicks are ignored and long clicks open the dialog.
         */
        Boolean getLongcClick();
        void  setLongClick(Boolean pLongc);
        void startIssueDialog();
        void deleteCure (long id) ;
        void  restartAdapterFragment();
         void startFragment();
         /**
          * Receives the row id from the adapter and the number parsed from the row's label_title3
          * text.
          */
         void statEditActivity (long i, int id2);
         void startBrowserActivity (int id);
    }
    //====================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onAttach(Activity activity) {
        // If the host does not implement ToActivityInterface, the cast below throws
        // ClassCastException during attach.
        super.onAttach(activity);
        //кинуть данные обратно в активность
         this.activity = (ToActivityInterface)activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        AdView adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Uses the framework list id, so fragment_list must declare its ListView with
        // android.R.id.list.
        lv = (ListView) view.findViewById(android.R.id.list);
        lv.setDividerHeight(2);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        lv.setAdapter(this.activity.getAdapter());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
       searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
         actionStar = menu.findItem(R.id.action_star);
        // The star starts with list_star and only changes later when the host returns a nonzero
        // icon.
        actionStar.setIcon(R.drawable.list_star);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int r;
        // Settings opens the issue dialog and consumes the event; every other item id, including
        // the search item, goes to startStar.
        if (id == R.id.action_settings) {
            activity.startIssueDialog();
            return true;
        } else {
           r = activity.startStar(id);
            // For example, if startStar returns R.drawable.star the icon switches to it; if it
            // returns 0 the icon stays as it was.
            if(r != 0) {
                actionStar.setIcon(r);
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!activity.getLongcClick()){
        startEA(view,id);
        }
    }
     private void startEA(View view,long id){
        //дополнительный парсинг для получения id записи из базы данных
        TextView tv = (TextView) view.findViewById(R.id.label_title3);
        // The row text must be a plain integer: "42" gives 42, while empty or non-numeric text
        // throws NumberFormatException.
        int tvid = Integer.valueOf(tv.getText().toString());
        activity.statEditActivity(id,tvid);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    Boolean longClick;
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      longClick = true;
        // Returning false below leaves the long press unconsumed, whether or not the dialog is
        // shown.
        if (activity.getLongcClick()){
        longClickDialog(view,id);
            }
        return false;
    }
    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke goes through the same path as a submit, so the host can update the
        // results while the user types.
        int myIcon = activity.searchStart(s);
        if(myIcon != 0){
            actionStar.setIcon(myIcon);
        }
        return true;
    }
    @Override
    public boolean onQueryTextSubmit(String s) {
        int myIcon = activity.searchStart(s);
        if(myIcon != 0){
            actionStar.setIcon(myIcon);
        }
        return true;
    }

    public SearchView getSeachView(){

        return searchView;
    }

    public void longClickDialog(View view, long id){
        // The target fragment is what lets the dialog reach startEA and activity on this list
        // through getTargetFragment.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        myDialogFragment = new MyDialogDictationary();
        myDialogFragment.setTargetFragment(this, 0);
        myDialogFragment.setParams(view,id);
        myDialogFragment.show(fm, "dialog");
    }
    MyDialogDictationary myDialogFragment;
    ListView lv;
    /**
     * This dialog calls startEA and activity on the list fragment that showed it, its target.
     * view and id must be set through setParams before show; the instance is retained, so they
     * outlive a rotation.
     */
    public static class MyDialogDictationary extends DialogFragment {
        /**
         * Pressed row view and its adapter id, filled by setParams; the dialog's three rows act on
         * them.
         */
        public View view;
        public long id;

        public void setParams(View view1, long id2 ) {
            view= view1;
            id= id2;
            // Retaining the instance keeps view and id across a configuration change, because they
            // are not saved in a Bundle.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Requires setTargetFragment to have been called with a MyListFragment, otherwise the
            // cast fails.
            final MyListFragment list = (MyListFragment) getTargetFragment();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View viewl = getActivity().getLayoutInflater().inflate(R.layout.dilog_dictationary, null);

            TableRow tr0 = (TableRow) viewl.findViewById(R.id.tableRowD0);
            tr0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // First row opens the edit screen for the stored row, the same as a plain
                    // click.
                    list.startEA(view,id);
                    dismiss();
                }
            });

            TableRow tr1 = (TableRow) viewl.findViewById(R.id.tableRowD1);
            tr1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Second row passes the id narrowed to int, so an id outside the int range
                    // wraps.
                    list.activity.startBrowserActivity((int) id);
                    dismiss();
                }
            });

            TableRow tr2 = (TableRow) viewl.findViewById(R.id.tableRowD2);
            tr2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Third row deletes the record and then has the host rebuild the adapter
                    // fragment so the list no longer shows it.
                    list.activity.deleteCure(id);
                    list.activity.restartAdapterFragment();
                    dismiss();
                }
            });
            builder.setView(viewl);
            // Back press or an outside tap closes the dialog without running any row action.
            builder.setCancelable(true);
            return builder.create();

        }

        @Override
        public void onDestroyView() {
            // Keeps the old dialog's dismissal from removing the retained fragment on rotation.
            if (getDialog() != null)
                getDialog().setDismissMessage(null);
            super.onDestroyView();
        }

        public void onClickRedact(View v){
        }
    }




}
