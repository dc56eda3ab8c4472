/*
 * Shows the appointment slots open over the coming days for one chosen speciality and lets the
 * user pick one to book. onCreate checks connectivity, reads the MainModel, SpecialityModel and
 * start-day index from the intent, then asks ChooseAppointmentParser for the data behind a
 * progress dialog; the answer comes back through one of the two didReceivedAvailableAppos
 * callbacks. On success the list of NextDays becomes the shared nextDaysList, which backs a
 * ViewPager with one page and one TabLayout tab per day. Each page holds an expandable list of
 * doctors with their time slots, and tapping a slot carries the day, doctor and time into
 * BookAppointmentActivity. Error and exception paths show non-cancelable dialogs.
 */
package com.melvetor.saudiamedical.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melvetor.saudiamedical.Model.AvailableAppointmentsModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.NextDays;
import com.melvetor.saudiamedical.Model.SpecialityModel;
import com.melvetor.saudiamedical.Parser.ChooseAppointmentParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class ChooseAppointmentActivity extends AppCompatActivity implements ChooseAppointmentParser.GetAvailableAppoListener {

    MainModel mainModel;
    SpecialityModel specialityModel;
    ProgressDialog progressDialog;
    public static final String INTERNET_CONNECTION_ERROR = "No Internet Connection";
    AlertDialog alertDialog;
    ViewPager viewPager;
    TabLayout tabLayout;
    PagerAdapter pagerAdapter;
    /**
     * Days returned by the parser. It is set only in the success callback and read by the pager
     * adapter, tab setup and booking, so none of those may run before data arrives.
     */
    ArrayList<NextDays> nextDaysList;
    Toolbar toolbar;
    /**
     * Index of the tab to select after loading, from the SelectedDate extra; 0 when the extra is
     * absent.
     */
    int startDay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so any language setting it makes applies to the layout
        // inflated next.
        AppConfig.setDefaultLanguage(getBaseContext(), "en");
        setContentView(R.layout.activity_choose_appointment);
        setTitle(R.string.ttl_available_appo);

        // When offline only the retry dialog appears; toolbar, pager and request stay unset until
        // Retry recreates the activity and this check passes.
        if (!isOnline()) {
            try {
                displayConnectionDialog(INTERNET_CONNECTION_ERROR);
            } catch (Exception e) {
                exception(e);
            }

        } else {


            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            mainModel = getIntent().getParcelableExtra("MainModel");
            specialityModel = getIntent().getParcelableExtra("SpecialityModel");
            startDay = getIntent().getIntExtra("SelectedDate", 0);

            viewPager = (ViewPager) findViewById(R.id.availableAppoPager);
            tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

            // The dialog is handed to the parser; this activity only drops its own reference once
            // a result callback runs.
            progressDialog = ProgressDialog.show(this, "Please wait ...", "Loading ...", true);
            ChooseAppointmentParser appoParser = new ChooseAppointmentParser(progressDialog);
            appoParser.getAvailableAppos(mainModel, specialityModel);
            appoParser.setListener(this);
        }

    }

    /**
     * No active network gives false; a network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void displayConnectionDialog(String connectionError) {
        // Kept in the field, replacing the reference to any earlier connection dialog.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(connectionError);
        alertDialog.setIcon(R.drawable.wifi_off_purple_48dp);
        // Retry rebuilds the activity, so onCreate runs again and repeats both the connectivity
        // check and the request.
        alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recreate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Sets up the day pager when available appos are received...
    @Override
    public void didReceivedAvailableAppos(ArrayList<NextDays> availableAppo, String enError) {
        // Logs a count of 0 when the list is null.
        Log.e("didReceivedAvailableAppos", "Available Appos Count: " + (availableAppo != null ? availableAppo.size() : 0));

        // A null list means the call failed and enError holds the message; an empty list still
        // builds a pager, with zero pages.
        if (availableAppo != null) {
            nextDaysList = availableAppo;

            // The adapter must be set before setupWithViewPager, which makes one tab per adapter
            // page; setupTabsLayout then expects exactly those tabs.
            pagerAdapter = getPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(onPageChangeListener);
            tabLayout.setupWithViewPager(viewPager);
            setupTabsLayout();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(enError);
            alertDialog.setIcon(R.drawable.alert_purple_48dp);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        // Drops the reference only; what happens to the dialog itself is left to the parser.
        progressDialog = null;
    }

    // Shows the error when receiving the data fails...
    @Override
    public void didReceivedAvailableAppos(String exception) {
        // Shown with a Retry button that recreates the activity and repeats the whole load.
        displayExceptionDialog(exception);

    }

    /**
     * Only page selection does anything: it sends an analytics event labelled with the pager id
     * name and class, e.g. availableAppoPager@ChooseAppointmentActivity.
     */
    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            MedicalApp.getInstance().trackEvent("UX", "PageSelected", getResources().getResourceEntryName(R.id.availableAppoPager) + "@" + ChooseAppointmentActivity.this.getClass().getSimpleName());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Expandable list for one day: each group is a doctor and its children are that doctor's time
     * slots. noTimeSlot holds one flag per group, marking doctors with no slots.
     */
    public class AvailableAppointmentsAdapter extends BaseExpandableListAdapter {

        private ArrayList<AvailableAppointmentsModel> availableAppointments;
        private LayoutInflater layoutInflater;
        boolean[] noTimeSlot;

        public AvailableAppointmentsAdapter(ArrayList<AvailableAppointmentsModel> availableAppointments) {
            layoutInflater = (LayoutInflater) ChooseAppointmentActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.availableAppointments = availableAppointments;
            // Sized from the list at construction, so the list must keep its size while this
            // adapter uses it or the flag lookups go out of range.
            noTimeSlot = new boolean[availableAppointments.size()];
            Arrays.fill(noTimeSlot, Boolean.FALSE);

        }

        @Override
        public int getGroupCount() {
            return availableAppointments.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A doctor without time slots still shows one "no appointment" row
            int childrenSize = availableAppointments.get(groupPosition).appoDateTimeCount();
            // The flag is only set here, so getChild, getChildView and isChildSelectable rely on
            // the list having called getChildrenCount for that group first. E.g. a doctor with 0
            // slots reports 1 child, and that child shows the no-appointment text.
            if (childrenSize <= 0) {
                noTimeSlot[groupPosition] = true;
                childrenSize = 1;
            }
            return childrenSize;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return availableAppointments.get(groupPosition).getDoctor().getDoctorName();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // Placeholder groups return the localized message; others return the display time at
            // that index.
            return noTimeSlot[groupPosition] ? getString(R.string.msg_no_available_appo_en_ar) : availableAppointments.get(groupPosition).
                    getAppoUITimeAt(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Background, white text colour and the holder are set only when a row is first
            // inflated; the text is updated on every call, including for recycled rows.
            if (convertView == null) {
                convertView = layoutInflater
                        .inflate(R.layout.simple_list_item_child, null);
                convertView.setBackgroundResource(R.color.colorAccent);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView
                        .findViewById(android.R.id.text1);

                viewHolder.textView.setTextColor(Color.WHITE);
                convertView.setTag(viewHolder);

            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The leading spaces indent the doctor name within the row.
            viewHolder.textView.setText("    "+getGroup(groupPosition).toString());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.simple_list_item_child, null);
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            String timeSlot = (String) getChild(groupPosition, childPosition);
            holder.textView.setText(timeSlot);
            // Set on every bind because a recycled row can move between doctors with and without
            // slots: the placeholder is centred, real times sit left.
            holder.textView.setGravity(noTimeSlot[groupPosition] ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Placeholder rows cannot be clicked, so the child-click handler only receives indexes
            // that point at a real time.
            return !noTimeSlot[groupPosition];
        }


    }

    /**
     * Caches the row's TextView so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView textView;
    }

    /**
     * Builds the booking request from three indexes: tab picks the day in nextDaysList, group
     * picks the doctor, child picks the slot. E.g. (1, 0, 2) books the third time of the first
     * doctor on the second day.
     */
    private void transitToBookAppo(int tabPosition, int groupPosition, int childPosition) {

        Intent intent = new Intent(ChooseAppointmentActivity.this, BookAppointmentActivity.class);
        Bundle data = new Bundle(); // <---BOOK APPO DATA
        NextDays day = nextDaysList.get(tabPosition); // <--SELECTED DATE
        AvailableAppointmentsModel availableAppointmentsModel = day.getAvailableAppointments().get(groupPosition);// <---SELECTED DOCTOR

        data.putParcelable("MainModel", mainModel);
        data.putParcelable("SpecialityModel", specialityModel);
        data.putParcelable("DoctorModel", availableAppointmentsModel.getDoctor());
        data.putString("BackendDate", day.getBackendDate());
        data.putString("UIDate", day.getBookUIDate());
        // Backend and display times are read at the same index, so both describe the same slot.
        data.putString("BackendTime", availableAppointmentsModel.getAppoBackendTimeAt(childPosition));
        data.putString("UITime", availableAppointmentsModel.getAppoUITimeAt(childPosition));

        intent.putExtras(data);

        startActivity(intent);
    }

    private void setupTabsLayout() {

        // Sets the tab indicator colour to the white colour resource.
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));


        for (int i = 0; i < nextDaysList.size(); i++) {
            // Each tab gets a custom TextView showing the day's date, coloured by a selector that
            // follows the tab's state.
            TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tab.setText(nextDaysList.get(i).getNextDayDate());
            tab.setTextColor(getResources().getColorStateList(R.color.tab_text_selector));

            // getTabAt(i) relies on setupWithViewPager having made one tab for each day in
            // nextDaysList.
            tabLayout.getTabAt(i).setCustomView(tab);
            tabLayout.getTabAt(i).select();

        }


        // A day past the ones received keeps the last tab that the loop selected
        if (startDay < tabLayout.getTabCount()) {
            tabLayout.getTabAt(startDay).select();
        }

    }

    /**
     * Pages are built on demand. The inflater is created once, but the list view and adapter
     * fields only ever hold the most recently built page, which expandAll reads right after they
     * are set.
     */
    private PagerAdapter getPagerAdapter() {
        return new PagerAdapter() {

            LayoutInflater layoutInflater;
            ExpandableListView expLstView;
            AvailableAppointmentsAdapter expLstViewAdapter;


            @Override
            public int getCount() {
                return nextDaysList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {

                if (layoutInflater == null) {
                    layoutInflater = LayoutInflater.from(ChooseAppointmentActivity.this);
                }

                View itemView;
                final ArrayList<AvailableAppointmentsModel> availableAppointmentsModels = nextDaysList.get(position).getAvailableAppointments();

                // A day with no doctors gets the static no-appointment cell instead, with no click
                // handling.
                if (availableAppointmentsModels.size() > 0) {

                    expLstView = (ExpandableListView) layoutInflater.inflate(R.layout.activity_available_appointment, container, false);
                    expLstViewAdapter = new AvailableAppointmentsAdapter(nextDaysList.get(position).getAvailableAppointments());
                    expLstView.setAdapter(expLstViewAdapter);
                    container.addView(expLstView);
                    // Opens every doctor group so all slots show without tapping; it must follow
                    // setAdapter because it reads the adapter just assigned.
                    expandAll();
                    itemView = expLstView;
                    // Copies the page index into a final local for use inside the click listener.
                    final int tabPosition = position;
                    expLstView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView parent, View v,
                                                    int groupPosition, int childPosition, long id) {

                            MedicalApp.getInstance().trackEvent("UX", "ChildClick",getResources().getResourceEntryName(R.layout.activity_available_appointment) + "@" + ChooseAppointmentActivity.this.getClass().getSimpleName());

                            transitToBookAppo(tabPosition, groupPosition, childPosition);
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                } else {
                    itemView = layoutInflater.inflate(R.layout.cell_no_available_appointment, container, false);
                    container.addView(itemView);
                }
                // The returned view is also the page key: isViewFromObject compares against it and
                // destroyItem removes it from the container.
                return itemView;
            }

            private void expandAll() {
                int count = expLstViewAdapter.getGroupCount();
                for (int i = 0; i < count; i++) {
                    expLstView.expandGroup(i);
                }
            }
        };
    }


    /**
     * Reports the exception to analytics, then wraps the current default uncaught handler with one
     * that logs before delegating; each call adds another wrapper. It then prints the trace and
     * shows the message in a Retry dialog.
     */
    private void exception(Exception e) {
        MedicalApp.getInstance().trackException(e);
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Error"+Thread.currentThread().getStackTrace()[2], e.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, e);
            }
        });
        e.printStackTrace();
        displayExceptionDialog(e.getMessage());

    }


    /**
     * Non-cancelable dialog whose only way out is Retry, which recreates the activity and runs
     * onCreate again.
     */
    private void displayExceptionDialog(String exception) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(exception);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recreate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
