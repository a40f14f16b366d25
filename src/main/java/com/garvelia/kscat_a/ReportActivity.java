/*
 * Shows one day's stored card and cash transactions in a list, filtered by a date chosen from a
 * picker and by a type chosen with radio buttons, and opens a detail screen for a tapped row.
 * onCreate sets up the database helper and list view, then setToday queries today. Radio clicks
 * and the date picker both lead into dbTRInquiry, which reads rows from DBHelper, formats each one
 * as a display row and installs a fresh adapter. The date label's text is shared state: with
 * slashes removed, it becomes the query date and the date passed to the detail screen.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.TransactionContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReportActivity extends AppCompatActivity {
    public static String TAG = "ReportActivity";
    Context mContext;
    StateSetting mApp;
    DBHelper mDBHelper;

    View mView;
    ListView mListView;
    TRAdapter mAdapter;

    /**
     * Last type filter chosen by a radio button; updateLabel reuses it, so picking a new date
     * keeps the current filter. It starts as "TOTAL" to match the query that setToday runs.
     */
    String mTRType = "TOTAL";

    /**
     * Holds the picker's starting date; it keeps the last picked date because setToday does not
     * reset it.
     */
    Calendar mMyCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener mMyDatePicker = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The picked values are copied into mMyCalendar before updateLabel formats it; month
            // is the zero-based Calendar month and is stored unchanged.
            mMyCalendar.set(Calendar.YEAR, year);
            mMyCalendar.set(Calendar.MONTH, month);
            mMyCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };

    /**
     * One display row: every field is a preformatted string except trNo, the database index that
     * callTrDetailView sends to the detail screen.
     */
    class TRListClass {
        int trNo;
        String trTime;
        String trType;
        String trApprNo;
        String trAmount;

        void clear()
        {
            trNo = 1;
            trTime = trType = trApprNo = trAmount = "";
        }

        public String getTrAmount() {
            return trAmount;
        }

        public String getTrApprNo() {
            return trApprNo;
        }

        public int getTrNo() {
            return trNo;
        }

        public String getTrTime() {
            return trTime;
        }

        public String getTrType() {
            return trType;
        }

        public void setTrAmount(String trAmount) {
            this.trAmount = trAmount;
        }

        public void setTrApprNo(String trApprNo) {
            this.trApprNo = trApprNo;
        }

        public void setTrNo(int trNo) {
            this.trNo = trNo;
        }

        public void setTrTime(String trTime) {
            this.trTime = trTime;
        }

        public void setTrType(String trType) {
            this.trType = trType;
        }
    }

    /**
     * getItemId always returns 0, so clicks are resolved by position into trLists, not by id.
     */
    class TRAdapter extends BaseAdapter {
        ArrayList<TRListClass> trLists;
        LayoutInflater inflater;

        Context context;

        public TRAdapter(Context context, ArrayList<TRListClass> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.trLists = data;
        }

        @Override
        public int getCount() {
            return trLists.size();
        }

        @Override
        public Object getItem(int position) {
            return trLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup iv;
            // A recycled row view is reused and only its texts are replaced; the cast requires the
            // root of my_simple_list_item to be a ViewGroup.
            if (convertView != null) {
                iv = (ViewGroup) convertView;
            } else {
                iv = (ViewGroup) inflater.inflate(R.layout.my_simple_list_item, null);
            }
            TRListClass trListItem = (TRListClass) getItem(position);

            TextView tvTrNo = (TextView) iv.findViewById(R.id.lvTrNo);
            TextView tvTrTime = (TextView) iv.findViewById(R.id.lvTrTime);
            TextView tvTrType = (TextView) iv.findViewById(R.id.lvTrType);
            TextView tvTrApprNo = (TextView) iv.findViewById(R.id.lvTrApprNo);
            TextView tvTrAmount = (TextView) iv.findViewById(R.id.lvTrAmount);

            tvTrNo.setText(Integer.toString(trListItem.getTrNo()));
            tvTrTime.setText(trListItem.getTrTime());
            tvTrType.setText(trListItem.getTrType());
            // Only the approval number is trimmed of leading and trailing spaces before display.
            tvTrApprNo.setText(trListItem.getTrApprNo().trim());
            tvTrAmount.setText(trListItem.getTrAmount());

            return iv;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        mContext = this;
        mApp = (StateSetting) getApplication(); // 상태 정보 클래스 Set.

        mDBHelper = new DBHelper(mContext);

        mListView = (ListView) findViewById(R.id.TRList);

        setToday(); // 오늘 DB 조회.
    }

    public void setToday()
    {
        // The old rows are cleared and the list refreshed right away; dbTRInquiry then replaces
        // the adapter with a new one.
        if(mAdapter != null) {
            mAdapter.trLists.clear();
            mAdapter.notifyDataSetChanged();
        }

        Date today = Calendar.getInstance().getTime();
        // The label uses yy/MM/dd, so removing the slashes gives the six-digit yyMMdd key that the
        // database query receives.
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
        String stringDate = sdf.format(today);

        TextView tv_startDate = (TextView) findViewById(R.id.startDate);
        tv_startDate.setText(stringDate);
        // This always queries TOTAL, but mTRType keeps whatever the radio buttons last set.
        dbTRInquiry(stringDate, "TOTAL");
    }

    public void mOnClick(View v) {
        String fStartDate;
        // The displayed date is read and stripped of slashes before the switch, so each radio case
        // queries the date the user sees.
        fStartDate = String.valueOf(((TextView) findViewById(R.id.startDate)).getText());
        fStartDate = fStartDate.replace("/", "");

        switch (v.getId()) {
            case R.id.startDate:
                // Remembers which view opened the picker so updateLabel can check it when the date
                // is set.
                mView = v;
                new DatePickerDialog(ReportActivity.this, mMyDatePicker, mMyCalendar.get(Calendar.YEAR)
                        , mMyCalendar.get(Calendar.MONTH), mMyCalendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.rd0:
                mTRType = "TOTAL";
                dbTRInquiry(fStartDate, "TOTAL");
                break;
            case R.id.rd1:
                mTRType = "IC";
                dbTRInquiry(fStartDate, "IC");
                break;
            case R.id.rd2:
                mTRType = "HK";
                dbTRInquiry(fStartDate, "HK");
                break;
            default:
                break;
        }
    }

    private void updateLabel() {
        String myFormat = "yy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.KOREA);

        // Only a picker opened from startDate updates the label and runs a new query.
        if(mView.getId() == R.id.startDate) {
            ((TextView) findViewById(R.id.startDate)).setText(sdf.format(mMyCalendar.getTime()));
            // The slashed form is passed here; dbTRInquiry strips the slashes itself.
            dbTRInquiry(sdf.format(mMyCalendar.getTime()), mTRType);
        }
    }

    void dbTRInquiry(String date, String type) {
        // Callers may pass either yy/MM/dd or yyMMdd; both become yyMMdd here.
        date = date.replace("/", "");

        ArrayList<TransactionContract.TransactionData> list = mDBHelper.getTransactionData(date, type);

        ArrayList<TRListClass> trLists = new ArrayList<TRListClass>();
        // Each query builds a new adapter, so rows from the previous query are dropped; the click
        // listener reads mAdapter and so always sees the current rows.
        mAdapter = new TRAdapter(this, trLists);

        if(list.isEmpty() != true) {
            for (TransactionContract.TransactionData item : list)
            {
                TRListClass trListItem = new TRListClass();
                String formatTime;
                String trListType = "";
                String trListApprNo;
                String trListAmount;

                // mTRTransferDate must have at least 12 characters, and positions 6 to 11 hold the
                // hour, minute and second. For example, 143015 there becomes "14:30:15". A shorter
                // string throws StringIndexOutOfBoundsException and stops the whole query.
                formatTime = item.mTRTransferDate.substring(6,8) + ":"
                        + item.mTRTransferDate.substring(8,10) + ":"
                        + item.mTRTransferDate.substring(10,12);

                // The transfer code picks the kind of entry: 0210 is an approval, 0430 a cancel,
                // and 0450 or 0470 a network cancel. The transaction code picks the payment: IC or
                // MS is credit, HK is cash and anything else is other. Any other transfer code
                // leaves the type label empty.
                if(item.mTRTransferCode.trim().equals("0210")) {
                    if(item.mTRTransactionCode.trim().equals("IC") || item.mTRTransactionCode.trim().equals("MS")) {
                        trListType = "신용";
                    } else if (item.mTRTransactionCode.trim().equals("HK")) {
                        trListType = "현금";
                    } else {
                        trListType = "기타";
                    }
                } else if(item.mTRTransferCode.trim().equals("0430")) {
                    if(item.mTRTransactionCode.trim().equals("IC") || item.mTRTransactionCode.trim().equals("MS")) {
                        trListType = "신용취소";
                    } else if (item.mTRTransactionCode.trim().equals("HK")) {
                        trListType = "현금취소";
                    } else {
                        trListType = "기타취소";
                    }
                } else if(item.mTRTransferCode.trim().equals("0450") || item.mTRTransferCode.trim().equals("0470")) {
                    if(item.mTRTransactionCode.trim().equals("IC") || item.mTRTransactionCode.trim().equals("MS")) {
                        trListType = "신용망취소";
                    } else if (item.mTRTransactionCode.trim().equals("HK")) {
                        trListType = "현금망취소";
                    } else {
                        trListType = "기타망취소";
                    }
                }

                trListApprNo = item.mTRApprovalNumber;
                // Parsing as int drops leading zeros before Utils.insertComma formats the value;
                // for example, "0012000" becomes "12000". Text that is not numeric, or is beyond
                // int range, throws NumberFormatException and stops the query.
                trListAmount = Utils.insertComma(String.valueOf(Integer.parseInt(item.mTotalAmt)));

                trListItem.setTrTime(formatTime);
                trListItem.setTrType(trListType);
                trListItem.setTrApprNo(trListApprNo);
                trListItem.setTrAmount(trListAmount);
                // The number shown is the stored mIndex, not the row's position in the list.
                trListItem.setTrNo(item.mIndex);

                mAdapter.trLists.add(trListItem);
            }
        }

        // The listener is attached again each time, together with the new adapter.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mTRClickListener);
    }

    private AdapterView.OnItemClickListener mTRClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TRListClass trListItem = mAdapter.trLists.get(position);
            callTrDetailView(trListItem.getTrNo());
        }
    };

    void callTrDetailView(int trNo) {
        // The date comes from the label, not from mMyCalendar, so it matches the rows currently
        // listed.
        String trDate = ((TextView) findViewById(R.id.startDate)).getText().toString();
        trDate = trDate.replace("/", "");

        Intent it = new Intent(this, TRDetailActivity.class);
        it.putExtra("trIndex", trNo);
        it.putExtra("trDate", trDate);
        // The request code is sent, but onActivityResult checks only the result code.
        startActivityForResult(it, GarveLiaCode.DEF_REQUEST_TRDETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful detail screen resets the list to today with the TOTAL query, whatever date
        // and type were showing before.
        if (resultCode == RESULT_OK) {
            setToday();
        } else if (resultCode == RESULT_CANCELED) {
            try {
                // A canceled result without an Intent shows nothing.
                if (data != null) {
                    String msg1 = data.getStringExtra("message1");
                    String msg2 = data.getStringExtra("message2");
                    String notice1 = data.getStringExtra("notice1");
                    // Missing notices become empty lines, so the dialog always has four lines.
                    notice1 = notice1 == null ? "" : notice1;
                    String notice2 = data.getStringExtra("notice2");
                    String msg = msg1 + "\n" + msg2 + "\n" + notice1 + "\n" + (notice2 == null ? "" : notice2);

                    // The dialog cannot be dismissed by back or by an outside tap; its only button
                    // just closes it.
                    new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage(msg).setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            } catch(Exception e) {
                // Any failure while building the dialog is written to the log instead of being
                // thrown.
                Utils.LogWrapper.writeLog(this, TAG, Utils.getPrintStackTrace(e));
            }
        }
    }
}
