/*
 * Lets the user pick a transport and a device for a reader or sign pad, connects to it, and
 * returns the chosen device to the caller as an activity result. The radios set the transport code
 * in mDeviceType. The search button builds a Reader or Signpad bound to mRecvHandler and fills a
 * deduplicated list by serial, Bluetooth, USB or library search. A tap on a row starts the
 * connection on a worker thread, and the reply comes back as a message whose success case closes
 * the device objects and finishes with DEF_RESULT_DEVICE_OK.
 */
package com.garvelia.kscat_a;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.bluetooth.LinkBLTService;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.signpad.Signpad;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.usbserial.deviceFilter.DeviceFilter;
import com.pax.communication.entity.UsbDeviceEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DeviceConnectActivity extends AppCompatActivity {

    public static final String TAG = "DeviceConnectActivity";

    /**
     * Action of the broadcast that answers each USB permission request; the PendingIntent and the
     * receiver filter in InitUsbManaget both use this string, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.yourpackage.app.ACTION_USB_PERMISSION";

    /**
     * Vendor:product keys loaded by DeviceFilter.loadDeviceList; devices matching them are neither
     * asked for permission nor listed.
     */
    private String[] mNotSearchDeviceList;
    /**
     * USB devices found by the last USB search; the permission chain walks its values.
     */
    private HashMap<String, UsbDevice> mUsbDeviceList;
    private PendingIntent permissionIntent;
    /**
     * Cursor of the permission chain, shared between requestNextPermission calls that each take
     * one device from it; requestPermissionsForAllDevices resets it for a new chain.
     */
    private Iterator<UsbDevice> deviceIterator;

    private DeviceAdapter mDeviceAdapter;
    /**
     * Baud rate taken from the spinner; it is copied into listed entries and again into the tapped
     * entry, so a spinner change made after listing still applies at connect time.
     */
    private int baudRate = 38400;
    DeviceFilter deviceFilter;
    public Reader mReader;
    public Signpad mSignpad;
    LocationManager mLocationManager;
    public Context mDeviceContext;

    /**
     * Entry tapped last; ActionThread reads its path, name and baud rate, so it must be set before
     * that thread starts.
     */
    DeviceInfo mSelectDevice = null;
    /**
     * Backing list of mDeviceAdapter; null until populateList runs on the first search.
     */
    List<DeviceInfo> mDeviceList;

    public StateSetting mApp;

    private Handler mHandler;

    /**
     * True from the start of a Bluetooth scan until it is cancelled or times out; discovery
     * messages that arrive while it is false are dropped.
     */
    private boolean mScanning;
    private static final long SCAN_PERIOD =  100000L;

    DBHelper mDBHelper;

    /**
     * Which device is being connected: 1 routes to mSignpad, 0 and other values mostly to mReader,
     * and 2 only changes the title and skips SetDeviceType.
     */
    int mDeviceKind;
    /**
     * Transport code: S serial, B Bluetooth, U USB, F library, as set by the radios; C is used
     * only while a bonded Bluetooth entry is being connected.
     */
    String mDeviceType;
    /**
     * Handler given to Reader and Signpad; their discovery, reply and failure messages arrive on
     * it.
     */
    Handler mRecvHandler;

    /**
     * Result intent built when an entry is tapped; the success handlers add extras to it and
     * return it, so it must exist before a success reply arrives.
     */
    Intent mSelectedDevice;

    /**
     * One row of the device list. mDevicePath is the key for duplicate checks and for connecting;
     * rssi and bond state are filled only for Bluetooth results and stay 0 otherwise.
     */
    public class DeviceInfo
    {
        public String mDeviceName = "";
        public String mDevicePath = "";
        public String mDeviceSerialNo = "";
        public  int mBaudRate = 38400;
        public int mBLEDeviceRssi = 0;
        public int mBLEDeviceState = 0;
    }

    /**
     * Shows mDeviceList; it holds the same list object, so changes to that list appear after
     * notifyDataSetChanged.
     */
    class DeviceAdapter extends BaseAdapter
    {
        Context context;
        List<DeviceInfo> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<DeviceInfo> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            // Reuses the recycled row when the list view passes one and inflates a new row only
            // otherwise.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.device_element, null);
            }

            DeviceInfo device = devices.get(position);
            final TextView tvpath = (TextView) vg.findViewById(R.id.address);
            final TextView tvname = (TextView) vg.findViewById(R.id.name);
            final TextView tvpaired = (TextView) vg.findViewById(R.id.paired);
            final TextView tvrssi = (TextView) vg.findViewById(R.id.rssi);

            tvrssi.setVisibility(View.VISIBLE);
            // The rssi is narrowed to a byte, so values in -128..127 print unchanged (-60 stays
            // -60) while larger ones wrap (200 prints as -56); 0 means no reading and leaves the
            // text as it was.
            byte rssival = (byte) device.mBLEDeviceRssi;
            if (rssival != 0) {
                tvrssi.setText("Rssi = " + String.valueOf(rssival));
            }

            tvname.setText(device.mDeviceName);
            tvpath.setText(device.mDevicePath);

            // Bonded Bluetooth devices get a visible paired label; every other row hides it.
            if(device.mBLEDeviceState == BluetoothDevice.BOND_BONDED){
                Log.i(TAG, "device::" + device.mDeviceName);
                tvname.setTextColor(Color.BLACK);
                tvpath.setTextColor(Color.BLACK);
                tvpaired.setTextColor(Color.BLACK);
                tvpaired.setVisibility(View.VISIBLE);
                tvpaired.setText("paired");
                tvrssi.setVisibility(View.VISIBLE);
                tvrssi.setTextColor(Color.BLACK);
            }else{
                tvname.setTextColor(Color.BLACK);
                tvpath.setTextColor(Color.BLACK);
                tvpaired.setVisibility(View.GONE);
                tvrssi.setVisibility(View.VISIBLE);
                tvrssi.setTextColor(Color.BLACK);
            }
            return vg;
        }

    }

    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Stops a running scan so discovery messages do not add rows while connecting; the 300
            // ms pause then runs on the UI thread before the connect starts.
            if(mScanning)
            {
                scanDevice(false);
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Utils.LogWrapper.writeLog(DeviceConnectActivity.this, TAG, Utils.getPrintStackTrace(e));
            }

            // The spinner value at tap time overrides the baud rate the entry was listed with.
            mSelectDevice = mDeviceList.get(position);
            mSelectDevice.mBaudRate = baudRate;

            // Bonded Bluetooth devices are connected with connection type "C"
            String listType = mDeviceType;
            if(mSelectDevice.mBLEDeviceState == BluetoothDevice.BOND_BONDED)
            {
                mDeviceType = "C";
            }

            if( mDeviceType.equals("U"))
            {
                // USB entries with an empty path skip the availability check.
                if(mSelectDevice.mDevicePath.length() > 0) {
                    Utils.isUSBAvailable(((UsbManager) getSystemService(Context.USB_SERVICE)), mSelectDevice.mDevicePath, mDeviceContext);
                }
            }else if (mDeviceType.equals("F"))
            {
                // Library entries pass their listed name, library name and version joined by an
                // underscore, to whichever device object exists.
                if(mReader != null)
                    mReader.setFnLib(mSelectDevice.mDeviceName);

                if(mSignpad != null)
                    mSignpad.setFnLib(mSelectDevice.mDeviceName);
            }


            Toast.makeText(DeviceConnectActivity.this, "장비 연결 중입니다...", Toast.LENGTH_SHORT).show();
            // Connection details travel back to the caller in these extras; DeviceSerialNo is
            // added only for USB.
            Bundle b = new Bundle();
            b.putString("ConnType", mDeviceType);
            b.putString("DevicePath", mSelectDevice.mDevicePath);
            b.putString("DeviceName", mSelectDevice.mDeviceName);
            if (mDeviceType.equals("U")) {
                b.putString("DeviceSerialNo", mSelectDevice.mDeviceSerialNo);
            }

            mSelectedDevice = new Intent();
            mSelectedDevice.putExtras(b);

            // Tells the device object which transport to use, possibly C for a bonded entry; kind
            // 2 sets nothing.
            switch(mDeviceKind)
            {
                default:
                    mReader.SetDeviceType(mDeviceType);
                    break;
                case 1:
                    mSignpad.SetDeviceType(mDeviceType);
                    break;
                case 2:
                    break;
            }

            // Restores the list's transport code so the temporary C does not carry into later
            // searches or the radio state.
            mDeviceType = listType;

            Utils.LogWrapper.writeLog(DeviceConnectActivity.this, "DeviceConnectActivity","onItemClick run : " + String.format("%d",mDeviceKind));

            // The connect runs on a new thread, off the UI thread; its reply reaches mRecvHandler
            // as a message.
            ActionThread mActionThread = new DeviceConnectActivity.ActionThread();
            Thread nThread = new Thread(mActionThread);
            nThread.start();
        }
    };

    /**
     * Connects to mSelectDevice with the object that matches mDeviceKind and, when that succeeds,
     * sends the first request, whose reply is judged in commandIDProc or commandIDProcPad via
     * mRecvHandler. Failure toasts are posted with runOnUiThread because this runs off the UI
     * thread, and any exception is only printed.
     */
    class ActionThread implements Runnable {
        public void run() {
            boolean devConRet = false;

            try {

                switch(mDeviceKind)
                {
                    default:
                        devConRet = mReader.ConnectDevice(mSelectDevice.mDevicePath,mSelectDevice.mDeviceName, mSelectDevice.mBaudRate);
                        if(devConRet)
                        {
                            // The state request with argument 3 is sent only when the reader also
                            // reports an open connection.
                            if ( mReader.IsConnection())
                            {
                                mReader.SendDataDevice(mReader.requestReaderState("3"));
                            }
                        }
                        else
                        {
                            runOnUiThread(() -> Toast.makeText(mDeviceContext,  "장비 연결 실패 [재시도]", Toast.LENGTH_SHORT).show());
                        }
                        break;

                    case 1:
                        Utils.LogWrapper.writeLog(DeviceConnectActivity.this, "DeviceConnectActivity","Action Thread run : " + "PAD");

                        devConRet = mSignpad.ConnectDevice(mSelectDevice.mDevicePath, mSelectDevice.mDeviceName, mSelectDevice.mBaudRate);
                        if(devConRet)
                        {
                            // Sends the pad initialization; the pad's reply goes to
                            // commandIDProcPad, which treats 0x06 as success.
                            mSignpad.SendDataDevice(mSignpad.PadInitialization());
                        }
                        else
                        {
                            runOnUiThread(() -> Toast.makeText(mDeviceContext,  "장비 연결 실패 [재시도]", Toast.LENGTH_SHORT).show());
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the views, spinner and handlers, then reads DeviceKind, a numeric string parsed with
     * Integer.parseInt, and DeviceType from the launching intent. init runs before the extras are
     * read, so it does not wipe them. Ends by checking the radio that matches the resulting type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);

        mApp = (StateSetting) getApplication();
        mDeviceContext = this;
        mDBHelper = new DBHelper(mDeviceContext);

        setSpinner();
        init();
        Intent param = getIntent();

        setReceiveHandler();

        if (param.hasExtra("DeviceKind")) {
            // 0 is used only when the extra is absent; a value that does not parse as a number
            // throws NumberFormatException here.
            mDeviceKind = Integer.parseInt(param.getStringExtra("DeviceKind"));
        } else {
            mDeviceKind = 0;
        }

        if (param.hasExtra("DeviceType")) {
            mDeviceType = param.getStringExtra("DeviceType");
        }

        // Reached with the empty string from init when the caller sent no type, so USB becomes the
        // default transport.
        if (mDeviceType.length() <= 0) {
            mDeviceType = "U";
        }

        TextView tvm = (TextView) findViewById(R.id.text1);

        switch(mDeviceKind)
        {
            default:
                tvm.setText("연결 장치선택 : 암호화 리더기");
                break;

            case 1:
                tvm.setText("연결 장치선택 : 서명 패드");
                break;

            case 2:
                tvm.setText("연결 장치선택 : CAT단말기");
                break;
        }

        changeDeviceViewState();
    }

    /**
     * Checks the one radio matching mDeviceType; any other code, such as C, checks serial and
     * clears Bluetooth and USB.
     */
    public void changeDeviceViewState()
    {
        RadioButton rdSerial = (RadioButton)findViewById(R.id.rd1);
        RadioButton rdBluetooth = (RadioButton)findViewById(R.id.rd2);
        RadioButton rdUsb = (RadioButton)findViewById(R.id.rd3);
        RadioButton rdLib = (RadioButton)findViewById(R.id.rd4);

        if (mDeviceType.equals("S")) {
            rdSerial.setChecked(true);
            rdBluetooth.setChecked(false);
            rdUsb.setChecked(false);
            rdLib.setChecked(false);

        }else if (mDeviceType.equals("B")){
            rdSerial.setChecked(false);
            rdBluetooth.setChecked(true);
            rdUsb.setChecked(false);
            rdLib.setChecked(false);

        }else if (mDeviceType.equals("U")){
            rdSerial.setChecked(false);
            rdBluetooth.setChecked(false);
            rdUsb.setChecked(true);
            rdLib.setChecked(false);

        }else if  (mDeviceType.equals("F")){
            rdSerial.setChecked(false);
            rdBluetooth.setChecked(false);
            rdUsb.setChecked(false);
            rdLib.setChecked(true);
        }
        else
        {
            rdSerial.setChecked(true);
            rdBluetooth.setChecked(false);
            rdUsb.setChecked(false);
        }

    }

    /**
     * Resets transport and kind and creates the handler that carries the Bluetooth scan timeout;
     * onCreate reads the intent extras after this.
     */
    public void init() {
        mDeviceType = "";
        mDeviceKind = 0;
        mHandler = new Handler();
    }

    /**
     * Starts the baud spinner at position 2 and keeps baudRate in step with the chosen entry,
     * whose text must parse as an integer; with nothing selected it is 38400.
     */
    private void setSpinner()
    {
        Spinner baudRateSpinner;
        baudRateSpinner = findViewById(R.id.baudrate_spinner);
        baudRateSpinner.setSelection(2);
        baudRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                baudRate = Integer.parseInt(adapterView.getItemAtPosition(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                baudRate = 38400;
            }
        });
    }

    /**
     * Message protocol: what 200 comes from the reader and 300 from the sign pad. arg1 one below
     * what carries a discovered device in the data bundle, arg1 equal to what carries a reply with
     * the command byte in obj and the bytes under resData, and arg1 two below what reports a
     * failed connection. For example, what 300 with arg1 299 adds a sign pad entry.
     */
    public void setReceiveHandler() {
        // Bound to the looper of the calling thread, which in onCreate is the main looper, so
        // handleMessage can touch views directly.
        mRecvHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int cmdID = 0;
                switch (msg.what) {
                    // reader messages
                    case 200:
                        if (msg.arg1 == 199) {
                            DeviceInfo sdev = new DeviceInfo();
                            sdev.mDevicePath = msg.getData().getString("devicePath");
                            sdev.mDeviceName = msg.getData().getString("deviceName");
                            sdev.mBaudRate = baudRate;
                            sdev.mBLEDeviceRssi = msg.getData().getInt("rssi");
                            sdev.mBLEDeviceState = msg.getData().getInt("state");
                            // Results with no name, or that arrive after the scan stopped, are
                            // dropped.
                            if(sdev.mDeviceName != null && mScanning) {
                                addDevice(sdev);
                            }
                        }
                        else if(msg.arg1 == 200)
                        {
                            // obj must be a Byte; it is unboxed to int and narrowed back to byte,
                            // so 0xd0 arrives as -48 and still equals (byte) 0xd0.
                            cmdID = (Byte)msg.obj;
                            byte[] resData = msg.getData().getByteArray("resData");
                            Log.e(TAG, "setReceiveHandler : \n" + Utils.HexDump.dumpHexString16(resData));
                            commandIDProc((byte) cmdID, resData);
                        }
                        else if(msg.arg1 == 198)
                        {
                            mApp.soundPlay.PlaySound(7);
                            Toast.makeText(DeviceConnectActivity.this, "리더기 연결 실패!", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // sign pad messages
                    case 300:
                        if (msg.arg1 == 299) {
                            DeviceInfo sdev = new DeviceInfo();
                            sdev.mDevicePath = msg.getData().getString("devicePath");
                            sdev.mDeviceName = msg.getData().getString("deviceName");
                            sdev.mBaudRate = baudRate;
                            sdev.mBLEDeviceRssi = msg.getData().getInt("rssi");
                            sdev.mBLEDeviceState = msg.getData().getInt("state");
                            if(sdev.mDeviceName != null && mScanning) {
                                addDevice(sdev);
                            }
                        }
                        else if(msg.arg1 == 300)
                        {
                            cmdID = (Byte)msg.obj;
                            byte[] resData = msg.getData().getByteArray("resData");
                            Utils.LogWrapper.writeLog(DeviceConnectActivity.this, TAG, "setReceiveHandler : " + Utils.bytesToHexString(resData));
                            Log.e(TAG, "setReceiveHandler : \n" + Utils.HexDump.dumpHexString16(resData));
                            commandIDProcPad((byte) cmdID, resData);
                        }
                        else if(msg.arg1 == 298)
                        {
                            mApp.soundPlay.PlaySound(7);
                            Toast.makeText(DeviceConnectActivity.this, "서명패드 연결 실패!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Handles reader replies; only command byte 0xd0 is acted on and any other byte is ignored
     * without a message. On success the reply is saved in the application state, the result intent
     * gets the kind and baud rate, the device objects are closed and the activity finishes with
     * DEF_RESULT_DEVICE_OK.
     */
    public void commandIDProc(byte cmdID, byte[] resData) {
        if(cmdID == ((byte) 0xd0))
        {
            // Only a reply that holds the reader's device data (52 bytes or more) counts as a
            // successful connection. It is stored as the reader's device data.
            if(resData.length >= 52 )
            {
                mApp.mReaderDeviceData.SetData(resData);
                mApp.soundPlay.PlaySound(6);
                changeDeviceViewState();
                Toast.makeText(getApplicationContext(),  "연결 성공!", Toast.LENGTH_SHORT).show();

                mSelectedDevice.putExtra("resultDevice", mDeviceKind);
                mSelectedDevice.putExtra("baudRate", baudRate);

                setResult(GarveLiaCode.DEF_RESULT_DEVICE_OK, mSelectedDevice);
                DeviceClose();
                finish();
            }
            else
            {
                Toast.makeText(getApplicationContext(),  "연결 실패!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles sign pad replies: command byte 0x06 means success and returns the same result as the
     * reader path, while any other byte shows a failure toast and leaves the activity open for
     * another try. The data bytes are not read.
     */
    public void commandIDProcPad(byte mCmd, byte[] sendData) {
        if(mCmd == ((byte) 0x06)) {
            changeDeviceViewState();
            mApp.soundPlay.PlaySound(6);
            Toast.makeText(getApplicationContext(),  "연결 성공!", Toast.LENGTH_SHORT).show();

            mSelectedDevice.putExtra("resultDevice", mDeviceKind);
            mSelectedDevice.putExtra("baudRate", baudRate);

            setResult(GarveLiaCode.DEF_RESULT_DEVICE_OK, mSelectedDevice);
            DeviceClose();
            finish();
        }
        else
        {
            Toast.makeText(getApplicationContext(),  "연결 실패!", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Click handler for the search button and the four transport radios, rd1 S, rd2 B, rd3 U and
     * rd4 F. Each radio that switches stops a running scan and empties the list first, so rows
     * from one transport never mix with another.
     */
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.searchDevice:

                // A fresh Reader or Signpad is built for every search with the current transport
                // and mRecvHandler, after closing the previous one; kind 2 builds none.
                switch(mDeviceKind)
                {
                    case 0:
                        if(mReader != null)
                        {
                            mReader.CloseDevice();
                            mReader = null;
                        }

                        mReader = new Reader(DeviceConnectActivity.this, mRecvHandler, mDeviceType);
                        break;

                    case 1:
                        if(mSignpad != null)
                        {
                            mSignpad.CloseDevice();
                            mSignpad = null;
                        }

                        mSignpad = new Signpad(DeviceConnectActivity.this, mRecvHandler, mDeviceType);
                        break;

                    case 2:
                        break;

                    default:
                        break;
                }

                // The list and adapter are created once, on the first search.
                if ( mDeviceAdapter == null ) {
                    populateList();
                }

                // For Bluetooth the button toggles between starting and cancelling a scan; other
                // transports run one listing pass per press.
                if( mDeviceType.equals("B"))
                {
                    if( !mScanning ) {
                        scanDevice(true);
                    }else {
                        scanDevice(false);
                    }
                }else {
                    scanDevice(true);
                }

                break;
            case R.id.rd1:

                if(mScanning)
                {
                    scanDevice(false);
                }

                if(mDeviceList != null) {
                    mDeviceList.clear();
                    mDeviceAdapter.notifyDataSetChanged();
                }

                mDeviceType = "S";
                Toast.makeText(getApplicationContext(),  "장치타입을 Serial로 설정합니다.", Toast.LENGTH_SHORT).show();

                break;

            case R.id.rd2:

                // Bluetooth is refused for the sign pad, and the radios are reset to the current
                // type so the Bluetooth radio does not stay checked.
                if(mDeviceKind == 1 )
                {
                    Toast.makeText(getApplicationContext(),  "지원 하지 않는 장비입니다.", Toast.LENGTH_SHORT).show();
                    changeDeviceViewState();

                }else{
                    if(mScanning)
                    {
                        scanDevice(false);
                    }

                    if(mDeviceList != null) {
                        mDeviceList.clear();
                        mDeviceAdapter.notifyDataSetChanged();
                    }


                    // The Bluetooth and location checks run before switching; their outcome does
                    // not stop the switch.
                    mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    LinkBLTService.checkBLT(this, "블루투스가 꺼져있습니다.");
                    Utils.isGPSAvailable(mDeviceContext);

                    mDeviceType = "B";
                    Toast.makeText(getApplicationContext(),  "장치타입을 Bluetooth로 설정합니다.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.rd3:

                if(mScanning)
                {
                    scanDevice(false);
                }

                if(mDeviceList != null) {
                    mDeviceList.clear();
                    mDeviceAdapter.notifyDataSetChanged();
                }

                mDeviceType = "U";
                Toast.makeText(getApplicationContext(),  "장치타입을 Usb로 설정합니다.", Toast.LENGTH_SHORT).show();
                break;

            case R.id.rd4:

                if(mScanning)
                {
                    scanDevice(false);
                }

                if(mDeviceList != null) {
                    mDeviceList.clear();
                    mDeviceAdapter.notifyDataSetChanged();
                }

                mDeviceType = "F";
                Toast.makeText(getApplicationContext(),  "장치타입을 Lib로 설정합니다.", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Stops scanning and releases both device objects, cancelling any BLE search before closing.
     * It runs before each finish here, so the caller gets back only the connection details in the
     * result intent.
     */
    private void DeviceClose() {
        if( mScanning) {
            mScanning = false;
        }

        if(mReader != null) {
            mReader.CancelSearchBLEDevice();
            mReader.CloseDevice();
            mReader = null;
        }

        if(mSignpad != null) {
            mSignpad.CancelSearchBLEDevice();
            mSignpad.CloseDevice();
            mSignpad = null;
        }
    }

    /**
     * Creates the empty list, binds it through the adapter to the list view and attaches the tap
     * handler.
     */
    private void populateList() {

        Log.d(TAG, "populateList");

        mDeviceList = new ArrayList<DeviceInfo>();

        mDeviceAdapter = new DeviceAdapter(this, mDeviceList);
        ListView newDevicesListView = (ListView) findViewById(R.id.deviceList);
        newDevicesListView.setAdapter(mDeviceAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
    }

    /**
     * Fills the list for the current transport. Serial, USB and library searches add rows in one
     * pass, USB only after its permission chain, and ignore enable; Bluetooth starts or stops a
     * background scan whose results arrive through mRecvHandler. Does nothing until a Reader or
     * Signpad exists.
     */
    private void scanDevice(boolean enable) {

        if ( mReader == null && mSignpad == null )
            return;

        final Button cancelButton = (Button) findViewById(R.id.searchDevice);

        String[] serialDeviceName = null;
        String[] serialDevicePath = null;
        HashMap<String, UsbDevice> usbDeviceList = null;
        List<UsbDeviceEntity> fnDeviceList = null;

        switch (mDeviceType) {
            case "S":

                Utils.LogWrapper.writeLog(DeviceConnectActivity.this, TAG,"scanDevice(serial) run : " + String.format("%d",mDeviceKind));

                // Kind 0 queries the reader and every other kind the pad.
                if(mDeviceKind == 0)
                {
                    serialDeviceName = mReader.SearchSerialDeviceName();
                    serialDevicePath = mReader.SearchSerialDevicePath();
                }
                else
                {
                    serialDeviceName = mSignpad.SearchSerialDeviceName();
                    serialDevicePath = mSignpad.SearchSerialDevicePath();
                }

                if(serialDeviceName == null )
                {
                    Toast.makeText(getApplicationContext(),  "지원 하지 않는 기종입니다.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Names and paths are parallel arrays: entry i of each describes one port.
                    for (int i = 0; i < serialDeviceName.length; i++) {

                        DeviceInfo sdev = new DeviceInfo();
                        sdev.mDeviceName = serialDeviceName[i];
                        sdev.mDevicePath = serialDevicePath[i];
                        if(sdev.mDeviceName != null ) {
                            addDevice(sdev);
                        }
                    }
                }

                break;

            case "B":

                if(mDeviceKind == 1)
                {
                    Toast.makeText(getApplicationContext(),  "지원 하지 않는 장비입니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if ( enable) {
                    // Bluetooth scans end on their own after SCAN_PERIOD (100000 ms, 100 s), which
                    // resets the button label. This callback is removed when a scan is stopped
                    // early.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // On timeout only the reader's BLE search is cancelled; for the pad
                            // only the flag and label change.
                            if( mScanning && mDeviceKind == 0) {
                                mReader.CancelSearchBLEDevice();
                            }
                            mScanning = false;
                            cancelButton.setText(R.string.scan);
                        }
                    }, SCAN_PERIOD);

                    mScanning = true;

                    if ( mDeviceKind == 0)
                    {
                        mReader.GetBondedDevice();
                        mReader.SearchBLEDevice();
                    }

                    if ( mDeviceKind == 1 )
                    {
                        mSignpad.GetBondedDevice();
                        mSignpad.SearchBLEDevice();
                    }

                    cancelButton.setText(R.string.cancel);

                } else {

                    // Removes every pending callback on mHandler, including the timeout, so a
                    // later scan is not cut short by an older one.
                    mHandler.removeCallbacksAndMessages(null);
                    mScanning = false;

                    if( mDeviceKind == 0) {
                        mReader.CancelSearchBLEDevice();
                    }

                    cancelButton.setText(R.string.scan);
                }

                break;

            case "U":

                Utils.LogWrapper.writeLog(DeviceConnectActivity.this, TAG,"scanDevice(usb) run : " + String.format("%d",mDeviceKind));

                if(mDeviceKind == 0)
                {
                    usbDeviceList = mReader.SearchUsbDeviceList();
                }
                else
                {
                    usbDeviceList = mSignpad.SearchUsbDeviceList();
                }

                // A null map and an empty map get the same toast; only a non-empty map starts the
                // permission chain, which lists the devices when it ends.
                if(usbDeviceList == null )
                {
                    Toast.makeText(getApplicationContext(),  "지원 하는 기종이 없습니다.", Toast.LENGTH_SHORT).show();
                }
                else if (usbDeviceList.size() > 0 )
                {
                    InitUsbManaget(usbDeviceList);
                    requestPermissionsForAllDevices();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),  "지원 하는 기종이 없습니다.", Toast.LENGTH_SHORT).show();
                }

                break;
            case "F":

                Utils.LogWrapper.writeLog(DeviceConnectActivity.this, TAG,"scanDevice(Fn) run : " + String.format("%d",mDeviceKind));

                if(mDeviceKind == 0)
                {
                    fnDeviceList = mReader.SearchFnDeviceList();
                }
                else
                {
                    fnDeviceList = mSignpad.SearchFnDeviceList();
                }

                if(fnDeviceList == null || fnDeviceList.size() <= 0)
                {
                    Toast.makeText(getApplicationContext(),  "지원 하는 기종이 없습니다.", Toast.LENGTH_SHORT).show();
                    break;
                }

                DeviceInfo ldev = null;
                for (UsbDeviceEntity fnDevEntity : fnDeviceList) {

                    ldev = new DeviceInfo();
                    // The row path is the entity's device name and the shown name joins library
                    // name and version, e.g. name abc and version 1.2 give abc_1.2.
                    ldev.mDevicePath = fnDevEntity.getDeviceName();
                    ldev.mDeviceName = fnDevEntity.getLibName() + "_" + fnDevEntity.getLibVersion();

                    ldev.mBaudRate = baudRate;

                    if(ldev.mDeviceName != null)
                        addDevice(ldev);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Appends a row unless one with the same mDevicePath is already listed, so repeated Bluetooth
     * results or repeated searches keep the first entry. mDeviceList must already exist, which the
     * search button ensures by calling populateList first.
     */
    private void addDevice(DeviceInfo sdev) {

        boolean deviceFound = false;

        for (DeviceInfo sd : mDeviceList) {
            if (sd.mDevicePath.equals(sdev.mDevicePath)) {
                deviceFound = true;
                break;
            }
        }

        if(!deviceFound)
        {
            mDeviceList.add(sdev);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * While scanning, back asks for confirmation and on OK closes the devices and returns
     * DEF_RESULT_DEVICE_FAIL; dismissing the dialog keeps the scan running. Without a scan it
     * closes the devices and goes back with no result set here.
     */
    @Override
    public void onBackPressed() {
        if(mScanning) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("장치를 검색중입니다. 나가시겠습니까?")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceClose();
                            setResult(GarveLiaCode.DEF_RESULT_DEVICE_FAIL);
                            finish();
                        }
                    })
                    .show();
        } else {
            DeviceClose();
            super.onBackPressed();
        }
    }

    /**
     * Stops a running scan when the activity leaves the foreground, which also clears the scan
     * timeout.
     */
    @Override
    protected void onPause() {

        if(mScanning) {
            scanDevice(false);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Prepares the USB permission chain: keeps the found map, builds a broadcast PendingIntent
     * limited to this package, immutable on Android 12 and later where a mutability flag is
     * required, registers usbPermissionReceiver, not exported on Android 13 and later, and loads
     * the exclusion list. The receiver stays registered until cleanup runs at the end of the
     * chain.
     */
    private void InitUsbManaget(HashMap<String, UsbDevice> usbDeviceList)
    {
        mUsbDeviceList = usbDeviceList;

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(getPackageName());

        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE : 0;
        permissionIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(usbPermissionReceiver, filter);
        }

        deviceFilter = new DeviceFilter();
        mNotSearchDeviceList = DeviceFilter.loadDeviceList(mDeviceContext);
    }

    /**
     * Starts the chain at the first device of the stored map; InitUsbManaget must have run so the
     * map, PendingIntent and exclusion list exist.
     */
    public void requestPermissionsForAllDevices() {
        deviceIterator = mUsbDeviceList.values().iterator();
        requestNextPermission();
    }

    /**
     * Takes the next device: one already allowed or excluded is skipped by calling this again at
     * once, otherwise permission is requested and the chain waits for the receiver to call this
     * again after the user answers. Recursion depth grows only with a run of skipped devices.
     */
    private void requestNextPermission() {

        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            // Key of vendor and product id in decimal, e.g. vendor 1234 and product 5678 give
            // 1234:5678, the form checked against the exclusion list.
            String usbDeviceName = String.valueOf(usbDevice.getVendorId()) + ":" + String.valueOf(usbDevice.getProductId());

            if ( manager.hasPermission(usbDevice) || deviceFilter.checkDevice(usbDeviceName, mNotSearchDeviceList) ) {
                requestNextPermission();
            }else
            {
                manager.requestPermission(usbDevice, permissionIntent);
            }

        } else {
            // With the iterator exhausted, every device is checked again and only those now
            // allowed and not excluded are listed; denied devices are left out.
            for (UsbDevice usbDevice : mUsbDeviceList.values()) {

                if ( manager.hasPermission(usbDevice) )
                {
                    String usbDeviceName = String.valueOf(usbDevice.getVendorId()) + ":" + String.valueOf(usbDevice.getProductId());

                    if ( !deviceFilter.checkDevice(usbDeviceName, mNotSearchDeviceList) )
                    {
                        try {
                            DeviceInfo udev = new DeviceInfo();

                            // The serial number is preferred as the row key, falling back to the
                            // system device name when it is null.
                            if (usbDevice.getSerialNumber() != null) {
                                udev.mDevicePath = usbDevice.getSerialNumber();
                            } else {
                                udev.mDevicePath = usbDevice.getDeviceName();
                            }

                            udev.mDeviceName = usbDevice.getProductName();
                            udev.mDeviceSerialNo = usbDevice.getSerialNumber();
                            udev.mBaudRate = baudRate;

                            // Devices without a product name are not listed.
                            if(udev.mDeviceName != null)
                                addDevice(udev);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Ends the chain by unregistering the receiver registered in InitUsbManaget.
            cleanup();
        }
    }


    /**
     * Advances the permission chain on each answer; the final pass in requestNextPermission
     * rechecks permission per device, so the grant flag carried by the intent is not read here.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // continue with the next device whatever the user answered
                    requestNextPermission();
                }
            }
        }
    };

    /**
     * Must run once per registration, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void cleanup() {
        unregisterReceiver(usbPermissionReceiver);
    }

}
