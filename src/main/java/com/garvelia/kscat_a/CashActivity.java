/*
 * Takes a cash-receipt payment from the screen, checks it, turns it into a fixed-width byte
 * telegram and hands that to PaymentIntentActivity for approval. The approve button goes through
 * mOnClick and may first detour through AddInfoActivity, whose result comes back through
 * onActivityResult; either way requestApproval validates the input, fills a Bundle and passes it
 * to requestCashApprovalTelex. The radio buttons store the trade type in mTradeType until that
 * Bundle is built, and merchant, tax and printer settings come from the shared application object.
 * The payment outcome returns through onActivityResult, which shows failures in a dialog and, on
 * success, closes the screen with RESULT_OK.
 */
package com.garvelia.kscat_a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.CalcTax;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CashActivity extends AppCompatActivity {
    final static String TAG = "CashActivity";

    TextView mTextView;
    Intent mIntent;
    StateSetting mApp;
    CalcTax mTax;

    /**
     * Request codes that let onActivityResult tell the payment result (2) apart from the
     * extra-info screen result (10).
     */
    int PAYMENT_CASH  = 2;
    int PAYMENT_ADDINFO = 10;

    /**
     * Cash-receipt trade type written into the strTraderType field: 0 or 1 after the last radio
     * button tapped, and 0 if neither was tapped.
     */
    int mTradeType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);

        mApp = (StateSetting)getApplication();
        mTax = new CalcTax();
    }

    /**
     * Hides the soft keyboard when a touch moves or lifts outside the focused EditText, then
     * always passes the event on, so normal touch handling is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();

        // Focused editors whose class comes from android.webkit are left alone.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !(v.getClass().getName().startsWith("android.webkit."))) {
            int[] sc = new int[2];
            v.getLocationOnScreen(sc);
            // Shifts raw screen coordinates into the same frame as the view's left/top bounds;
            // e.g. a view at screen x 100 with left 20 and a touch at raw x 90 gives x = 10, which
            // is below 20 and so counts as outside.
            float x = ev.getRawX() + v.getLeft() - sc[0];
            float y = ev.getRawY() + v.getTop() - sc[1];

            if (x < (float)v.getLeft() || x > (float)v.getRight() || y < (float)v.getTop() || y > (float)v.getBottom()) {
                ((InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.ApprBtn:
                // With extra info enabled, approval waits for AddInfoActivity; its text returns
                // under PAYMENT_ADDINFO and only then reaches requestApproval.
                if (mApp.isAddInfoSetting()) {
                    startActivityForResult(new Intent(CashActivity.this, AddInfoActivity.class), PAYMENT_ADDINFO);

                } else {
                    requestApproval("");
                }
                break;

            case R.id.rd1:
                mTradeType = 0;
                break;

            case R.id.rd2:
                mTradeType = 1;
                break;
        }
    }

    /**
     * Reads the amount and receipt number from the screen and shows a dialog and returns without
     * sending when a rule is broken: empty amount, amount below 100, a receipt number outside 10
     * to 13 characters, or extra info over 30 EUC-KR bytes. Otherwise it starts
     * PaymentIntentActivity with the telegram and its length.
     */
    public void requestApproval(String sAddInfo) {
        Bundle bundle = new Bundle();
        String sAmount;
        String sCashNo = "";

        mTextView = (TextView) findViewById(R.id.CashApprAmt);
        sAmount = mTextView.getText().toString();

        mTextView = (TextView) findViewById(R.id.CashApprNo);
        sCashNo = mTextView.getText().toString();

        if (sAmount.length() > 0) {

            // The lower bound is inclusive: 99 is rejected and 100 goes ahead.
            if (Integer.parseInt(sAmount) < 100) {
                final AlertDialog.Builder dlg = new AlertDialog.Builder(CashActivity.this);
                dlg.setTitle("KSCAT-A");
                dlg.setMessage("100원부터 결제가 가능합니다.");
                dlg.setCancelable(false);
                dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dlg.show();

                mTextView = (TextView) findViewById(R.id.CashApprAmt);
                mTextView.requestFocus();
                return;
            }

            // CalcTax is given the total and the configured VAT rate, service rate and service
            // charge type; its getters then supply the service, VAT, supply and tax-free parts
            // written below.
            mTax.setConfig(Long.parseLong(sAmount), mApp.getVatRate(), mApp.getServiceRate(), mApp.getServiceChargeType());

            // Each amount is formatted by Utils to width 12, the same width as the twelve-zero
            // defaults that requestCashApprovalTelex uses when a key is missing.
            String sTotAmount = Utils.stringToAmount(sAmount, 12);
            String sServiceAmount = Utils.stringToAmount(String.valueOf(mTax.getServiceAmt()), 12);
            String sTaxAmount = Utils.stringToAmount(String.valueOf(mTax.getVAT()), 12);
            String sSupplyAmount = Utils.stringToAmount(String.valueOf(mTax.getSupplyAmt()), 12);
            String sTaxfreeAmount = Utils.stringToAmount(String.valueOf(mTax.getTaxfreeAmt()), 12);

            bundle.putInt("inTotAmount", Integer.parseInt(sAmount));
            bundle.putString("strTotAmount", sTotAmount);
            bundle.putString("strServiceAmount", sServiceAmount);
            bundle.putString("strVAT",  sTaxAmount);
            bundle.putString("strSupplyAmount",  sSupplyAmount);
            bundle.putString("strTaxfreeAmount",  sTaxfreeAmount);


            String cashNo = "";
            if(sCashNo.length() > 0) {
                // Only receipt numbers of 10 to 13 characters pass; 9 or fewer, or 14 or more,
                // bring up the dialog and focus the number field.
                if(sCashNo.length() <= 9 || sCashNo.length() >= 14){
                    final AlertDialog.Builder dlg = new AlertDialog.Builder(CashActivity.this);
                    dlg.setTitle("KSCAT-A");
                    dlg.setMessage("현금영수증 번호를 확인해주세요.");
                    dlg.setCancelable(false);
                    dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dlg.show();

                    mTextView = (TextView) findViewById(R.id.CashApprNo);
                    mTextView.requestFocus();
                    return;
                }
                // Padded with spaces to 37 characters so the receipt-number field keeps a fixed
                // width; an empty entry uses a fixed default number, padded the same way.
                cashNo = String.format("%-37s", sCashNo);
            } else {
                cashNo = String.format("%-37s", "01000001234");
            }
            bundle.putString("strCashNo", cashNo);

            bundle.putString("strTraderType", String.valueOf(mTradeType));

            int addInfoLength = 0;
            // Length is counted in EUC-KR bytes because that is the encoding written into the
            // telegram. Hangul takes two bytes and Latin letters one, so the 30-byte limit allows
            // 15 Hangul or 30 Latin characters; 16 Hangul make 32 bytes and are rejected. If the
            // encoding is unsupported, the length stays 0 and no addInfo key is added.
            if (sAddInfo.length() > 0) {
                try {
                    addInfoLength = sAddInfo.getBytes("EUC-KR").length;
                } catch (UnsupportedEncodingException uex) {
                    uex.printStackTrace();
                }
            }

            if(addInfoLength > 30){

                final AlertDialog.Builder dlg = new AlertDialog.Builder(CashActivity.this);
                dlg.setTitle("KSCAT-A");
                dlg.setMessage("부가정보는 공백포함 영문30자, 한글 15자까지 입력 가능합니다.");
                dlg.setCancelable(false);
                dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dlg.show();
                return;
            } else if(addInfoLength > 0){
                bundle.putString("addInfo", sAddInfo);
            }

            // The PaymentIntentActivity result comes back under PAYMENT_CASH.
            byte szReqTelegram[] = requestCashApprovalTelex(bundle);

            mIntent = new Intent(CashActivity.this, PaymentIntentActivity.class);
            mIntent.putExtra("Telegram", szReqTelegram);
            mIntent.putExtra("TelegramLength", szReqTelegram.length);
            startActivityForResult(mIntent, PAYMENT_CASH);
        } else {
            final AlertDialog.Builder dlg = new AlertDialog.Builder(CashActivity.this);
            dlg.setTitle("KSCAT-A");
            dlg.setMessage("결제 금액을 확인해주세요.");
            dlg.setCancelable(false);
            dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dlg.show();

            mTextView.requestFocus();
        }
    }

    /**
     * Builds the request by appending fields one after another, so the order and byte width of
     * each field define the layout, and changing a width shifts every later field. Most fields are
     * fixed text or spaces; values read from the bundle fall back to defaults of the same width
     * when a key is absent.
     */
    public byte[] requestCashApprovalTelex(Bundle bundle) {
        byte szReqTelegram[] = null;
        String cardBin = "    ";

        // The telegram begins with a fixed two-byte prefix before the first field.
        szReqTelegram = new byte[]{72, 75};
        /* 전문구분*/
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "01".getBytes());

        /* 전문종류 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "0200".getBytes());

        /* 통신구분자 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "N".getBytes());

        /* 가맹점 ID*/
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, (mApp.getDptId()).getBytes());

        /* 카드번호 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, (cardBin).getBytes());

        /* 유효기간 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, String.format("%-12s"," ").getBytes());

        /* 인증구분 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "K".getBytes());

        /* 카드종류 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, String.format("%-20s", " ").getBytes());

        /* 발급사코드 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, String.format("%-20s", " ").getBytes());

        /* 전문버전*/
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "9".getBytes());

        /* 프로그램 버전 */
        String swModelNo = mApp.getSwModelNo();
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, swModelNo.getBytes());

        /* 터미널 번호 */
        String strTerminalNo;
        // Reader model numbers shorter than 16 characters are replaced by 16 '#' characters so the
        // terminal field stays 16 wide; longer values are written unchanged.
        if (mApp.getReaderModelNo().length()<16) {
            strTerminalNo = "################";
        } else {
            strTerminalNo = mApp.getReaderModelNo();
        }
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, strTerminalNo.getBytes());

        /* 영수증 출력여부 */
        String printType = "";
        // The print field is 40 bytes wide: "PRT" padded with spaces when printing is on and the
        // print type is not DEF_PRINT_NONE, and all spaces otherwise.
        if (mApp.isPrintUse()) {
            if (mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_NONE)) {
                printType = "                                        ";
            } else {
                printType = String.format("%-40s", "PRT");
            }
        } else {
            printType = "                                        ";
        }
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, printType.getBytes());

        /* 현금영수증 번호 */
        String strCashNo = bundle.getString("strCashNo", "01000001234                          ");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, strCashNo.getBytes());

        /* 현금영수증 FS */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, GarveLiaCode.FS);

        /* 하이픈 자리 스페이스 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, " ".getBytes());

        /* 현금영수증 거래구분 */
        String traderType = bundle.getString("strTraderType", "0");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, traderType.getBytes());

        /* 거래금액 */
        String sTotAmount = bundle.getString("strTotAmount", "000000000000");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, sTotAmount.getBytes());

        /* 봉사료 */
        String sServiceAmount = bundle.getString("strServiceAmount", "000000000000");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, sServiceAmount.getBytes());

        /* 부가세 */
        String sTaxAmount = bundle.getString("strVAT", "000000000000");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, sTaxAmount.getBytes());

        /* 공급가액 */
        String sSupplyAmount = bundle.getString("strSupplyAmount", "000000000000");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, sSupplyAmount.getBytes());

        /* 면세금액 */
        String sTaxfreeAmount = bundle.getString("strTaxfreeAmount", "000000000000");
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, sTaxfreeAmount.getBytes());

        /* 신용카드 거래번호 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "AA".getBytes());

        /* 주민번호 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "0000000000000000".getBytes());

        /* 거래일시 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, String.format("%-12s", " ").getBytes());

        /* 백패드 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, String.format("%-6s", " ").getBytes());

        /* 부가정보 */
        String sAddInfo = bundle.getString("addInfo", "");
        // Both branches append 163 bytes, provided the extra info is at most 30 EUC-KR bytes,
        // which requestApproval enforces: 13 spaces + a 2-byte separator + 30 bytes of padded info
        // + 118 spaces = 163. The closing field therefore lands at the same offset either way.
        if(sAddInfo.length() > 0){

            szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, String.format("%-13s", " ").getBytes());

            /* 부가정보 자리 구분자 */
            szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "  ".getBytes());

            /* 부가정보 */
            try {
                szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, sAddInfo.getBytes("EUC-KR"));

                int addInfoLength = sAddInfo.getBytes("EUC-KR").length;

                String addInfoDummy = "";
                // Pads the info to 30 bytes; e.g. 22 bytes of info get 8 trailing spaces.
                for (int i = addInfoLength; i < 30; i++) {
                    addInfoDummy += " ";
                }
                szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, addInfoDummy.getBytes());

                byte szDummy[] = new byte[118];
                Arrays.fill(szDummy, (byte) 0x20);

                szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, szDummy);

            } catch (UnsupportedEncodingException uex) {
                uex.printStackTrace();
            }
        } else {
            byte szDummy[] = new byte[163];
            Arrays.fill(szDummy, (byte) 0x20);

            szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, szDummy);
        }

        /* 거래고유번호 */
        szReqTelegram = Utils.insertBytes(szReqTelegram, szReqTelegram.length, "N".getBytes());

        // The assembled bytes pass through Utils.recreatePacketByApprovalFormat, and its result,
        // not the raw buffer, is what gets returned and sent.
        szReqTelegram = Utils.recreatePacketByApprovalFormat(szReqTelegram);

        return szReqTelegram;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PAYMENT_CASH) {
            // A cancelled payment shows message1, message2, notice1 and notice2 on separate lines,
            // with missing notices as empty lines. Any exception here, such as from a null Intent,
            // is logged and does not propagate.
            if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    String strMessage;
                    String strMsg1 = "";
                    String strMsg2 = "";

                    strMsg1 = data.getStringExtra("message1");
                    strMsg2 = data.getStringExtra("message2");
                    String strNotice1 = data.getStringExtra("notice1");
                    if (strNotice1 == null) {
                        strNotice1 = "";
                    }
                    String strNotice2 = data.getStringExtra("notice2");
                    if (strNotice2 == null) {
                        strNotice2 = "";
                    }

                    strMessage = strMsg1 + "\n" +
                            strMsg2 + "\n" +
                            strNotice1 + "\n" +
                            strNotice2;

                    final AlertDialog.Builder dlg = new AlertDialog.Builder(CashActivity.this);
                    dlg.setTitle("KSCAT-A");
                    dlg.setMessage(strMessage);
                    dlg.setCancelable(false);
                    dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dlg.show();
                } catch (Exception ex) {
                    Utils.LogWrapper.writeLog(CashActivity.this, TAG, Utils.getPrintStackTrace(ex));
                }

            } else if (resultCode == Activity.RESULT_OK) {
                // A missing "result" extra defaults to 1, so only an explicit 0 counts as success
                // and is passed back as RESULT_OK.
                int iResult = data.getIntExtra("result", 1);

                // A non-zero result leaves this screen open and shows no message.
                if (iResult == 0) {
                    Toast.makeText(getApplicationContext(), "결제성공", Toast.LENGTH_LONG).show();
                    // 결제 결과 result 전달
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == PAYMENT_ADDINFO){
            // Returned extra info restarts approval from the top, so the amount and receipt number
            // are read and validated again at this point.
            if(resultCode == RESULT_OK) {
                String addInfo = data.getStringExtra("addInfo");
                requestApproval(addInfo);
            } else if(resultCode == RESULT_CANCELED){
                final AlertDialog.Builder dlg = new AlertDialog.Builder(CashActivity.this);
                dlg.setTitle("KSCAT-A");
                dlg.setMessage("거래를 취소하였습니다.");
                dlg.setCancelable(false);
                dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dlg.show();
            }
        }
    }
}
