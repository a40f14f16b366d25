/*
 * Screen that lets the user pick one of two log types and, on Android 10 or later, export a saved
 * log file to a location the user chooses. The log type lives in mLogType: it is loaded from the
 * application object into two radio buttons, changed by radio clicks, and written to the settings
 * database and back to the application only when the confirm button is pressed. Export runs as a
 * chain: a list row click records the folder and file names, a dialog starts the system
 * create-document picker, and onActivityResult hands the chosen URI to the copy routine, which
 * reads those recorded names.
 */
package com.garvelia.kscat_a;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.sqlite.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Description: 로그설정 액티비티
 */
public class LogSettingActivity extends AppCompatActivity {
    /**
     * Application-wide state; it supplies the initial log type and receives the saved one.
     */
    StateSetting mApp;
    /**
     * Pending log type: 0 matches rd1 and 1 matches rd2; it is held here until confirm persists
     * it.
     */
    int mLogType;

    /**
     * Request code that onActivityResult matches to recognise the create-document result.
     */
    private static int REQUEST_WRITE = 1000; // 로그 저장용 request 코드

    /**
     * Folder names under the log root, or null when the list is not shown.
     */
    List<String> mFileList;

    /**
     * Set by a row click and read later by the copy after the picker returns, so they must stay
     * unchanged in between.
     */
    String mForderName;
    String mFileName;

    public LogSettingActivity(){
        // Default type until getLogSettings replaces it with the application's value in onCreate.
        mLogType = 0;
    }

    /**
     * The list sits inside a ScrollView, so on press it stops the parent from taking the gesture
     * and the list scrolls itself; on release it gives interception back. The event is then passed
     * to the view's own handler and reported as consumed.
     */
    private View.OnTouchListener mListTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            v.onTouchEvent(event);
            return true;
        }
    };

    private AdapterView.OnItemClickListener mFileListClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mForderName = (String)adapterView.getItemAtPosition(position); // 선택한 폴더 명

            // The file name is derived from the folder name, e.g. row "abc" gives
            // KSCAT-A_LOG_abc.txt, which serves both as the suggested title and as the source file
            // inside that folder.
            mFileName = "KSCAT-A_LOG_"+mForderName+".txt";

            showAlertDialog(); // 경로저장 창
        }
    };

    /**
     * Description: 로그설정 액티비티 오버라이딩 메소드
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_setting);

        mApp = (StateSetting) getApplication();

        // Must run after setContentView because it looks up the radio buttons.
        getLogSettings();

        mFileList = FileList();

        // Null means below Android 10 or no log root directory, so no adapter is attached.
        if(mFileList != null){
            uploadListView(); // 리스트 뷰
        }

    }

    /**
     * Description: 로그 설정 액티비티의 설정값 가져오기
     **/
    public void getLogSettings() {
        mLogType = mApp.getLogType();

        RadioButton rd1Button = (RadioButton)findViewById(R.id.rd1);
        RadioButton rd2Button = (RadioButton)findViewById(R.id.rd2);

        // Any other stored value leaves both buttons in their layout state.
        if(mLogType == 0){
            rd1Button.setChecked(true);
            rd2Button.setChecked(false);
        }else if (mLogType == 1){
            rd1Button.setChecked(false);
            rd2Button.setChecked(true);
        }

    }

    /**
     * Description: 로그 설정 액티비티 클릭 이벤트
     **/
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.confirmBtn:
                // Only the confirm path persists; cancel or back discards a changed radio choice.
                logSet(mLogType);

                finish();
                break;
            case R.id.LogCancelBtn:
                finish();
                break;

            case R.id.rd1:
                mLogType = 0;

                break;

            case R.id.rd2:
                mLogType = 1;

                break;

            default:
                break;
        }
    }

    // Android 10 이상에서만 로그 폴더 목록 표시 (Log.txt 전송)
    public List<String> FileList(){
        // Below Android 10 the list area is hidden and collapsed to zero height so it takes no
        // space.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ScrollView scrollView = (ScrollView) findViewById(R.id.deviceListScroll);
            scrollView.setVisibility(View.INVISIBLE);
            scrollView.getLayoutParams().height = 0;
            scrollView.requestLayout();

            return null;
        }

        List<String> fileTitleList = new ArrayList<String>(); // 폴더단위 리스트

        String logRootPath = "";
        File[] file;   // 파일 or 폴더 정보 ex)파일리스트
        logRootPath = getApplicationContext().getFilesDir() + "/GARVELIA_log";

        file = new File(logRootPath).listFiles(); // 시작패스

        // listFiles returns null when the path is missing or not a directory; an existing empty
        // directory yields an empty list instead, which still shows an empty list view.
        if (file == null) { return null; }

        for (int i = 0; i < file.length; i++) { // 하위 항목 이름
            fileTitleList.add(file[i].getName());
        }

        Collections.sort(fileTitleList, new Descending()); // 내림차순 정렬

        return fileTitleList;
    }

    //create_document (Log.txt 전송)
    public void selectLocation() {
        // The picker returns the chosen document URI to onActivityResult under REQUEST_WRITE.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, mFileName);
        startActivityForResult(intent, REQUEST_WRITE);
    }

    //Log.txt 복사
    public void saveFileSelectLocation(Intent intent) {

        Uri uriSelect = intent.getData();

        // The source path is built as filesDir/GARVELIA_log/<folder>/KSCAT-A_LOG_<folder>.txt, so
        // each log folder must hold a file named after it.
        String logFolderPath = getApplicationContext().getFilesDir() + "/GARVELIA_log/" + mForderName;

        File entireFile = new File(logFolderPath, mFileName);

        ContentResolver content = getContentResolver();

        ParcelFileDescriptor descriptor = null;
        FileOutputStream outstream = null;
        FileInputStream instream = null;

        try {
            // The target is a URI rather than a path, so it is opened for writing through the
            // content resolver.
            descriptor = content.openFileDescriptor(uriSelect, "w", null);
            outstream = new FileOutputStream(descriptor.getFileDescriptor());
            instream = new FileInputStream(entireFile);

            FileChannel inFc = instream.getChannel();
            FileChannel outFc = outstream.getChannel();

            // Copies the whole source, from offset 0 for its full size, into the chosen document.
            inFc.transferTo(0, inFc.size(), outFc); // 파일 복사

            inFc.close();
            outFc.close();
            outstream.close();
            instream.close();
            descriptor.close();
        } catch (FileNotFoundException e) {
            // Raised when the source log file or the target document cannot be opened.
            Toast.makeText(this, "파일을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        } catch (IOException e1) {
            Toast.makeText(this, "로그파일 저장 실패.", Toast.LENGTH_SHORT).show();
            return;
        } catch (Throwable e2) {
            Toast.makeText(this, "로그파일이 저장되었습니다.", Toast.LENGTH_SHORT).show();
            throw e2;
        }
        Toast.makeText(this, "로그파일이 저장되었습니다.", Toast.LENGTH_SHORT).show();

    }

    public void uploadListView(){
        // 리스트 뷰
        ListView listView;
        ArrayAdapter<String> adapter;

        listView = (ListView)findViewById(R.id.updateList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mFileList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mFileListClickListener);
        listView.setOnTouchListener(mListTouchListener);
    }

    public void showAlertDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage("파일로 저장하시겠습니까?");

        alertDialog.setPositiveButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only this button leads on to the picker; the other just closes the dialog.
        alertDialog.setNegativeButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectLocation();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    //로그 Settings (Setting DB테이블)
    public void logSet(int log){

        DBHelper dbHelper = new DBHelper(this);
        HashMap<String, String> table = new HashMap<>();

        table.put("LogType", String.valueOf(log));

        // On a successful write the application reloads its settings from the database; the
        // in-memory type below is set whether or not the write succeeded.
        if (dbHelper.setAppSettings("Setting", "Log", table)) {
            mApp.getLogSettingDB();

            Toast toast = Toast.makeText(this, "로그 설정이 저장되었습니다.", Toast.LENGTH_SHORT);
            toast.show();
        }
        mApp.setLogType(log);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        // A cancelled picker, missing data or another request code is ignored, so nothing is
        // copied.
        if ((resultCode == RESULT_OK) && (intent != null) && (requestCode == REQUEST_WRITE)) {
            saveFileSelectLocation(intent);
        }
    }
}
