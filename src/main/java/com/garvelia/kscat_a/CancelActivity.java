/*
 * Collects and checks the fields for cancelling an earlier card payment or cash receipt, builds
 * the matching fixed-layout request telegram as bytes, and hands it to PaymentIntentActivity.
 * onCreate sets up state and text sizes chosen by screen height, then getIntentData may prefill
 * the cash form from the launching intent. Every radio and button click goes through mOnClick,
 * which switches between the card and cash groups and sets mPayType. The cancel button runs
 * getInputData, which validates the visible form and fills the padded member strings, then calls
 * the telegram builder for mPayType and finally requestCancelProc. onActivityResult shows the
 * returned failure texts, or closes the screen with RESULT_OK on success.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.Group;

import com.garvelia.kscat_a.common.CalcTax;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.TransactionContract;

import java.util.Arrays;

/**
 * One screen holds both cancel forms. The mCard and mCash strings are a staging area between
 * getInputData and the two telegram builders, so a builder depends on getInputData having filled
 * them first.
 */
public class CancelActivity extends AppCompatActivity {
    /**
     * Log tag for the telegram dump in getInputData and for the error log in onActivityResult.
     */
    private static final String TAG = "CancelActivity";

    //---------------------------------------------
    // View
    //---------------------------------------------
    TextView mTextView ;
    /**
     * Constraint-layout groups toggled by the rd1 and rd2 clicks. mOnClick clears both at the
     * start of every call, and only those two cases look them up again.
     */
    Group mCashGrp, mCardGrp;
    /**
     * Scratch reference that the two style methods reuse while walking the radio buttons, like
     * mTextView; it holds no lasting state.
     */
    AppCompatRadioButton mRadioBtn;

    //---------------------------------------------
    // StateSetting
    //---------------------------------------------
    StateSetting mApp;

    //---------------------------------------------------------------------------------------------
    // Transaction
    //---------------------------------------------------------------------------------------------
    Intent mIntent; //취소전문 Intent
    /**
     * Filled only by setTrdataToActivity from the launching intent's extras. It stays null when
     * the screen opens without a non-empty "trData" extra.
     */
    TransactionContract.TransactionData mTrData = null;
    /**
     * The last built cancel telegram. It is null when mPayType is neither 0 nor 1, which makes
     * requestCancelProc do nothing.
     */
    byte[] mRequestCancelApproval; //취소거래 전문
    /**
     * 0 means the card form and 1 the cash-receipt form. It is set by the rd1 and rd2 clicks and
     * by setTrdataToActivity, and reused as the request code in requestCancelProc.
     */
    int mPayType; //결제수단 (카드/현금영수증)
    /**
     * Shared by both forms: getInputData calls setConfig with the entered amount and reads the
     * service, VAT, supply and tax-free parts back out.
     */
    CalcTax mTax; //세금계산
    /**
     * getInputData writes the card fields below in their telegram widths: 12-character amounts, a
     * 2-character installment and a 12-character original approval number. requestCardCancelTelex
     * reads them.
     */
    String mCardCancelAmt;
    String mCardCancelInst;
    String mCardCancelOrgApprNo = "";
    String mCardCancelOrgDate;
    String mCardServiceAmt;
    String mCardVAT;
    String mCardSupplyAmt;
    String mCardTaxfreeAmt = "";
    /**
     * Set to "0" in onCreate and by the cardRd1 click, including when cardRd2 falls back to
     * cardRd1.
     */
    String mCardType;
    /**
     * The cash fields below mirror the card ones and feed requestCashCancelTelex.
     * mCashCancelTraderNo is padded to 37 characters, while the reason and trader type are single
     * characters set by the radio clicks.
     */
    String mCashCancelAmt;
    String mCashServiceAmt;
    String mCashVAT;
    String mCashSupplyAmt;
    String mCashCancelOrgApprNo = "";
    String mCashCancelOrgDate;
    String mCashCancelReason;
    String mCashCancelTraderNo;
    String mCashCancelTraderType;
    String mCashTaxfreeAmt = "";
    /**
     * Becomes 1 in getIntentData when the screen was opened with a non-empty "trData" extra, and
     * stays 0 otherwise.
     */
    int mIntentTran = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the style methods and getIntentData run, because both look
        // up views by id and use them without null checks.
        setContentView(R.layout.activity_cancel);

        //---------------------------------------------
        // 변수 초기화
        //---------------------------------------------
        mApp = (StateSetting) getApplication();
        // One calculator per screen; each getInputData pass replaces its configuration.
        mTax = new CalcTax();
        // Start on the card form; setTrdataToActivity may switch this to 1 further down.
        mPayType = 0;

        //---------------------------------------------
        // 화면 세로 크기(inch) 계산
        //---------------------------------------------
        Display display = getWindowManager().getDefaultDisplay();
        // Physical height in inches is pixel height divided by dots per inch. For example, 1920 px
        // at 480 dpi gives 4.0, and 2400 px at 420 dpi gives about 5.7.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        Point size = new Point();
        display.getSize(size);
        this.mYSizePerDpi = size.y / (double)density;

        //---------------------------------------------
        // 폰트지정
        //---------------------------------------------
        if(this.mYSizePerDpi > 4.0) {
            // The test is strictly above 4.0 inches. So the 1920 px / 480 dpi case, at exactly
            // 4.0, takes SetStyleRes, while the 2400 px / 420 dpi case takes this larger-text
            // path.
            SetStyleHighRes();
        }else {
            SetStyleRes();
        }

        mCardType = "0"; // 0:일반신용카드, 1:체크카드
        mCashCancelTraderType = "0"; // 0:개인소득공제용, 소비자소득공제 1:사업자지출증빙용
        mCashCancelReason = "1"; // 1:거래취소, 2:오류발급, 3:기타

        // This runs last, after the styles and defaults are in place, so a prefilled cash form
        // overrides the trader type and reason defaults set just above.
        getIntentData();

    }

    /**
     * Copies four intent extras into mTrData and prefills the cash-receipt cancel form from them.
     * Each extra is dereferenced with substring, trim or parseInt, so all four must be present.
     */
    public void setTrdataToActivity(Intent intent) {
        mTrData = new TransactionContract.TransactionData();
        mTrData.mTRApprovalNumber = intent.getStringExtra("trApprovalNumber");
        mTrData.mTRTransferDate = intent.getStringExtra("trTransferDate");
        mTrData.mTotalAmt = intent.getStringExtra("totalAmt");
        mTrData.mInstallment = intent.getStringExtra("installment");
        // 현금영수증 취소 화면으로
        View rd2 = findViewById(R.id.rd2);
        // Routing through mOnClick has the same effect as a user tapping rd2: the cash group
        // shows, the card group hides and mPayType becomes 1. setChecked then updates the radio's
        // checked state.
        rd2.setSelected(true);
        mOnClick(rd2);
        ((RadioButton)findViewById(R.id.rd2)).setChecked(true);

        RadioButton mCashTraderRd1 = (RadioButton)findViewById(R.id.cashTraderRd1);
        RadioButton mCashTraderRd2 = (RadioButton)findViewById(R.id.cashTraderRd2);

        // The second character of the installment extra picks the receipt type. "0" checks
        // cashTraderRd1, "1" checks cashTraderRd2, and any other character leaves the radios and
        // mCashCancelTraderType as they were. For example, an installment of "01" picks type "1".
        if (mTrData.mInstallment.substring(1,2).equals("0")) {
            mCashTraderRd1.setChecked(true);
            mCashTraderRd2.setChecked(false);
            mCashCancelTraderType = "0";
        } else if (mTrData.mInstallment.substring(1,2).equals("1")) {
            mCashTraderRd1.setChecked(false);
            mCashTraderRd2.setChecked(true);
            mCashCancelTraderType = "1";
        }

        // Reset to reason "1", matching the onCreate default and cashCancelReasonRd1.
        mCashCancelReason = "1";

        EditText cashApprAmt = (EditText) findViewById(R.id.cashApprAmt);
        // The round trip through Integer drops surrounding blanks and leading zeros, so "
        // 000015000" shows as 15000. It also requires the trimmed text to be a plain int.
        cashApprAmt.setText(String.valueOf(Integer.parseInt(mTrData.mTotalAmt.trim())));

        EditText cashOrgApprNo = (EditText) findViewById(R.id.cashOrgApprNo);
        cashOrgApprNo.setText(mTrData.mTRApprovalNumber.trim());

        EditText cashOrgApprDate = (EditText) findViewById(R.id.cashOrgApprDate);
        // Only the first six characters of the transfer date are kept, the same width as the
        // original-date field in the telegram.
        cashOrgApprDate.setText(mTrData.mTRTransferDate.substring(0,6));

        EditText cashApprNo = (EditText) findViewById(R.id.cashApprNo);
        // Focus goes to the receipt number, the one cash field the extras do not fill.
        cashApprNo.requestFocus();

        mPayType = 1;

    }

    /**
     * Prefills only when a non-empty "trData" extra exists. Only its presence is tested; its text
     * is not read, and the data comes from the other extras in setTrdataToActivity.
     */
    public void getIntentData() {
        Intent intent = getIntent();
        if (! TextUtils.isEmpty(intent.getStringExtra("trData"))) {
            setTrdataToActivity(intent);
            mIntentTran = 1;
        }
    }

    // 해상도 별로 스타일 부여
    double mYSizePerDpi;

    /**
     * Applies fonts and sizes for screens 4.0 inches tall or less. Headings are bold at 11 and the
     * top radios bold at 15; inputs, the card and cash radios and the cancel button are medium at
     * 15. SetStyleHighRes walks the same views with 13 and 17, so a view added to the layout needs
     * an entry in both.
     */
    public void SetStyleRes() {
        //---------------------------------------------
        //폰트 적용
        //---------------------------------------------
        // 거래구분 KoPubDotumBold
        AssetManager am = getAssets();
        Typeface typeFace1 = null;
        Typeface typeFace2 = null;
        Typeface typeFace3 = null;
        //중분류 타이틀 글자 : KoPubDotumBold , size = 11
        typeFace1 = Typeface.createFromAsset(am,"fonts/KoPubDotumBold.ttf");
        // mTextView is a scratch field reused for every lookup; the null assignment before each
        // findViewById does not affect the result.
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.text1);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        //라디오버튼 글자 : KoPubDotumBold , size = 15
        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.rd1);
        mRadioBtn.setTypeface(typeFace1);
        mRadioBtn.setTextSize(15);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.rd2);
        mRadioBtn.setTypeface(typeFace1);
        mRadioBtn.setTextSize(15);

        //카드취소관련 KoPubDotumBold
        //중분류 타이틀 글자 : KoPubDotumBold , size = 11
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText1);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText2);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText3);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText4);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText5);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        //카드라디오버튼 글자 : KoPubDotumMedium , size = 15
        typeFace2 = Typeface.createFromAsset(am,"fonts/KoPubDotumMedium.ttf");

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cardRd1);
        mRadioBtn.setTypeface(typeFace2);
        mRadioBtn.setTextSize(15);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cardRd2);
        mRadioBtn.setTypeface(typeFace2);
        mRadioBtn.setTextSize(15);

        // 카드취소금액, 카드결제할부, 원거래승인번호, 원거래일자 : KoPubDotumMedium , size = 15
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardApprAmt);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.orgApprNo);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.orgApprDate);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.textCardWon);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardInst);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.textInst);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(15);

        //현금영수증취소관련 KoPubDotumBold
        //중분류 타이틀 글자 : KoPubDotumBold , size = 11
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText1);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText2);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText3);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText4);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText5);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText6);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(11);

        //현금라디오버튼 글자 : KoPubDotumMedium , size = 15
        typeFace3 = Typeface.createFromAsset(am,"fonts/KoPubDotumMedium.ttf");

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashTraderRd1);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(15);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashTraderRd2);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(15);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashCancelReasonRd1);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(15);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashCancelReasonRd2);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(15);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashCancelReasonRd3);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(15);

        // 현금취소금액, 현금영수증번호, 원거래승인번호, 원거래일자 : KoPubDotumMedium , size = 15
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashApprAmt);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashApprNo);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashOrgApprNo);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashOrgApprDate);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.textCashWon);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

        //승인취소 버튼 : KoPubDotumMedium , size = 15
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.ApprCancelBtn);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

    }

    // 해상도 별로 스타일 부여
    public void SetStyleHighRes() {
        //---------------------------------------------
        //폰트 적용
        //---------------------------------------------
        // 거래구분 KoPubDotumBold
        AssetManager am = getAssets();
        // Same walk as SetStyleRes, for screens taller than 4.0 inches. Headings are at 13 and
        // radios and inputs at 17, while the cancel button keeps size 15 in both methods.
        Typeface typeFace1 = null;
        Typeface typeFace2 = null;
        Typeface typeFace3 = null;
        //중분류 타이틀 글자 : KoPubDotumBold , size = 13
        typeFace1 = Typeface.createFromAsset(am,"fonts/KoPubDotumBold.ttf");
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.text1);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        //라디오버튼 글자 : KoPubDotumBold , size = 17
        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.rd1);
        mRadioBtn.setTypeface(typeFace1);
        mRadioBtn.setTextSize(17);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.rd2);
        mRadioBtn.setTypeface(typeFace1);
        mRadioBtn.setTextSize(17);

        //카드취소관련 KoPubDotumBold
        //중분류 타이틀 글자 : KoPubDotumBold , size = 13
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText1);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText2);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText3);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText4);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardText5);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        //카드라디오버튼 글자 : KoPubDotumMedium , size = 17
        typeFace2 = Typeface.createFromAsset(am,"fonts/KoPubDotumMedium.ttf");

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cardRd1);
        mRadioBtn.setTypeface(typeFace2);
        mRadioBtn.setTextSize(17);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cardRd2);
        mRadioBtn.setTypeface(typeFace2);
        mRadioBtn.setTextSize(17);

        // 카드취소금액, 카드결제할부, 원거래승인번호, 원거래일자 : KoPubDotumMedium , size = 17
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardApprAmt);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.orgApprNo);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.orgApprDate);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.textCardWon);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cardInst);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.textInst);
        mTextView.setTypeface(typeFace2);
        mTextView.setTextSize(17);

        //현금영수증취소관련 KoPubDotumBold
        //중분류 타이틀 글자 : KoPubDotumBold , size = 13
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText1);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText2);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText3);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText4);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText5);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashText6);
        mTextView.setTypeface(typeFace1);
        mTextView.setTextSize(13);

        //현금라디오버튼 글자 : KoPubDotumMedium , size = 17
        typeFace3 = Typeface.createFromAsset(am,"fonts/KoPubDotumMedium.ttf");

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashTraderRd1);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(17);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashTraderRd2);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(17);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashCancelReasonRd1);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(17);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashCancelReasonRd2);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(17);

        mRadioBtn = null;
        mRadioBtn = (AppCompatRadioButton) findViewById(R.id.cashCancelReasonRd3);
        mRadioBtn.setTypeface(typeFace3);
        mRadioBtn.setTextSize(17);

        // 현금취소금액, 현금영수증번호, 원거래승인번호, 원거래일자 : KoPubDotumMedium , size = 17
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashApprAmt);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashApprNo);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashOrgApprNo);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.cashOrgApprDate);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(17);

        mTextView = null;
        mTextView = (TextView) findViewById(R.id.textCashWon);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(17);

        //승인취소 버튼 : KoPubDotumMedium , size = 15
        mTextView = null;
        mTextView = (TextView) findViewById(R.id.ApprCancelBtn);
        mTextView.setTypeface(typeFace3);
        mTextView.setTextSize(15);

    }

    /*
       Edittext 의 밖을 누르면 키패드 내린다
    */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides the soft keyboard when a touch goes up or moves outside the focused EditText. The
        // event is then always passed to the superclass, so the touch still reaches its target.
        View focusView = getCurrentFocus();
        if (focusView != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)) {
            if (focusView instanceof EditText) {
                // Focused views whose class lives in the android.webkit package are left alone
                // even though they are EditText instances.
                if (!(focusView.getClass().getName().startsWith("android.webkit."))) {
                    int scrcoords[] = new int[2];
                    focusView.getLocationOnScreen(scrcoords);
                    // Converts the raw screen position into the coordinate space of the focused
                    // view's parent: raw x, minus the view's screen x, plus its left. For a view
                    // at screen x 100 with left 20, a tap at raw x 150 gives 70, which is then
                    // compared against left and right.
                    float x = event.getRawX() + focusView.getLeft() - scrcoords[0];
                    float y = event.getRawY() + focusView.getTop() - scrcoords[1];

                    // Any point outside the view's left, right, top and bottom box counts as
                    // outside. The keyboard is hidden through the decor view's window token; focus
                    // itself is not cleared.
                    if (x < focusView.getLeft() || x > focusView.getRight() || y < focusView.getTop() || y > focusView.getBottom()) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /*
        버튼 클릭
     */
    public void mOnClick(View v) {
        // Every click on this screen arrives here and is dispatched on the view id. Both group
        // fields are cleared first, and only the rd1 and rd2 cases look them up again.
        mCashGrp = null;
        mCardGrp = null;
        switch (v.getId()) {
            case R.id.cardRd1:
                mCardType = "0";
                break;
            case R.id.cardRd2:
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("기능 준비중입니다.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                // show() does not block, so right after the dialog appears the card type falls
                // back to cardRd1 through a recursive call, and mCardType ends as "0".
                View cardRd1 = findViewById(R.id.cardRd1);
                cardRd1.setSelected(true);
                mOnClick(cardRd1);
                break;
            case R.id.cashTraderRd1:
                //현금취소 영수증 발행구분
                //0:개인소득공제용, 소비자소득공제 ; default
                //1:사업자지출증빙용
                mCashCancelTraderType = "0";
                break;
            case R.id.cashTraderRd2:
                //현금취소 영수증 발행구분
                //0:개인소득공제용, 소비자소득공제 ; default
                //1:사업자지출증빙용
                mCashCancelTraderType = "1";
                break;
            case R.id.cashCancelReasonRd1:
                //현금취소 사유구분
                //1:거래취소 ; default
                //2:오류발급
                //3:기타
                mCashCancelReason = "1";
                break;
            case R.id.cashCancelReasonRd2:
                //현금취소 사유구분
                //1:거래취소 ; default
                //2:오류발급
                //3:기타
                mCashCancelReason = "2";
                break;
            case R.id.cashCancelReasonRd3:
                //현금취소 사유구분
                //1:거래취소 ; default
                //2:오류발급
                //3:기타
                mCashCancelReason = "3";
                break;
            case R.id.rd1:
                // 신용카드 취소
                mCashGrp = (Group) findViewById(R.id.cashGrp);
                // INVISIBLE keeps the hidden group's views in the layout but not drawn.
                mCashGrp.setVisibility(View.INVISIBLE);
                mCardGrp = (Group) findViewById(R.id.cardGrp);
                mCardGrp.setVisibility(View.VISIBLE);

                mCardGrp.requestLayout();
                mCashGrp.requestLayout();
                // mPayType decides which form getInputData reads and which telegram builder runs.
                mPayType = 0;

                EditText cardApprAmt = (EditText) findViewById(R.id.cardApprAmt);
                cardApprAmt.requestFocus();

                break;
            case R.id.rd2:
                // 현금영수증 취소
                mCardGrp = (Group) findViewById(R.id.cardGrp);
                mCardGrp.setVisibility(View.INVISIBLE);
                mCashGrp = (Group) findViewById(R.id.cashGrp);
                mCashGrp.setVisibility(View.VISIBLE);

                mCardGrp.requestLayout();
                mCashGrp.requestLayout();
                mPayType = 1;
                // The cash form starts at the receipt number. setTrdataToActivity relies on this
                // case to switch forms, then requests the same focus again.
                EditText cashApprNo = (EditText) findViewById(R.id.cashApprNo);
                cashApprNo.requestFocus();
                break;
            case R.id.ApprCancelBtn:
                // Validation and sending start only from the cancel button.
                getInputData();
                break;
        }
    }

    /*
        입력 데이터 검증
     */
    public void getInputData() {
        // Reads the visible form's fields in order and stops at the first bad one, showing a
        // dialog and refocusing that field, so a failed pass sends nothing. Fields accepted before
        // the failure keep their reformatted values in the member strings.
        TextView textView = null;
        if (mPayType == 0) { // 카드취소인 경우
            textView = (TextView) findViewById(R.id.cardApprAmt);
            mCardCancelAmt = textView.getText().toString();
            // Only emptiness is checked here, but the text must also parse as a long a few lines
            // further down for the tax split.
            if (this.mCardCancelAmt.length() <= 0) {
                // Each error dialog is non-cancelable with an empty OK handler. It closes only
                // through OK, and the requestFocus after it runs at once rather than after the
                // tap.
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("카드승인 취소 금액을 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            // 세금 계산
            mTax.setConfig(Long.parseLong(this.mCardCancelAmt), mApp.getVatRate(), mApp.getServiceRate(), mApp.getServiceChargeType());
            // The tax split uses the raw entered amount, so setConfig has to run before this line
            // reformats the amount into its 12-character field.
            this.mCardCancelAmt = Utils.stringToAmount(this.mCardCancelAmt, 12); // 금액 12자리 생성
            // The service, VAT, supply and tax-free parts come from mTax, configured with the
            // application's VAT rate, service rate and service charge type.
            this.mCardServiceAmt = Utils.stringToAmount(String.valueOf(mTax.getServiceAmt()), 12);
            this.mCardVAT = Utils.stringToAmount(String.valueOf(mTax.getVAT()), 12);
            this.mCardSupplyAmt = Utils.stringToAmount(String.valueOf(mTax.getSupplyAmt()), 12);
            this.mCardTaxfreeAmt = Utils.stringToAmount(String.valueOf(mTax.getTaxfreeAmt()), 12);

            textView = (TextView) findViewById(R.id.cardInst);
            this.mCardCancelInst = textView.getText().toString();
            this.mCardCancelInst = this.mCardCancelInst.trim();
            // The installment becomes two characters: "3" turns into "03", an empty field into
            // "00", and two or more characters pass through as typed after trimming.
            if (this.mCardCancelInst.length() == 1)
                this.mCardCancelInst = "0" + this.mCardCancelInst;
            else if (this.mCardCancelInst.length() <= 0)
                this.mCardCancelInst = "00";

            textView = (TextView) findViewById(R.id.orgApprNo);
            this.mCardCancelOrgApprNo = textView.getText().toString();
            if (this.mCardCancelOrgApprNo.length() <= 0) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("원거래번호를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            // Left-justified in 12 characters, so an 8-character number gains 4 trailing spaces.
            this.mCardCancelOrgApprNo = String.format("%-12s", this.mCardCancelOrgApprNo);

            textView = (TextView) findViewById(R.id.orgApprDate);
            this.mCardCancelOrgDate = textView.getText().toString();
            if (this.mCardCancelOrgDate.length() <= 0) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("원거래 날짜를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            // A non-empty date must still pass Utils.checkDate2 before it is accepted; both
            // failures show the same message.
            if (!Utils.checkDate2(this.mCardCancelOrgDate)) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("원거래 날짜를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
        } else if (mPayType == 1) { // 현금영수증취소 인 경우
            textView = (TextView) findViewById(R.id.cashApprNo);
            mCashCancelTraderNo = textView.getText().toString();
            // The cash form checks the receipt number before the amount, the reverse of the card
            // form's order.
            if (mCashCancelTraderNo.length() == 0) { // 인증번호 미 입력시 메세지 출력
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("현금영수증 번호를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            if (mCashCancelTraderNo.length() > 0) {
                // 10~13자리만 허용하고, 뒤를 공백으로 채워 37자리로 생성
                if ((mCashCancelTraderNo.length() >= 10) && (mCashCancelTraderNo.length() <= 13)) {
                    // For example, a 10-character entry is stored with 27 trailing spaces.
                    this.mCashCancelTraderNo = String.format("%-37s", mCashCancelTraderNo);
                } else {
                    new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("현금영수증 번호를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                    textView.requestFocus();
                    return;
                }
            }

            textView = (TextView) findViewById(R.id.cashApprAmt);
            mCashCancelAmt = textView.getText().toString();
            if (this.mCashCancelAmt.length() <= 0) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("현금영수증 취소 금액을 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            // 세금 계산
            mTax.setConfig(Long.parseLong(this.mCashCancelAmt), mApp.getVatRate(), mApp.getServiceRate(), mApp.getServiceChargeType());
            // As in the card branch, the tax split reads the raw amount before this line reformats
            // it. mTax is shared, so its configuration now reflects the cash amount.
            this.mCashCancelAmt = Utils.stringToAmount(this.mCashCancelAmt, 12); // 금액 12자리 생성
            this.mCashServiceAmt = Utils.stringToAmount(String.valueOf(mTax.getServiceAmt()), 12);
            this.mCashVAT = Utils.stringToAmount(String.valueOf(mTax.getVAT()), 12);
            this.mCashSupplyAmt = Utils.stringToAmount(String.valueOf(mTax.getSupplyAmt()), 12);
            this.mCashTaxfreeAmt = Utils.stringToAmount(String.valueOf(mTax.getTaxfreeAmt()), 12);

            textView = (TextView) findViewById(R.id.cashOrgApprNo);
            this.mCashCancelOrgApprNo = textView.getText().toString();
            if (this.mCashCancelOrgApprNo.length() <= 0) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("원거래번호를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            mCashCancelOrgApprNo = String.format("%-12s", mCashCancelOrgApprNo);

            textView = (TextView) findViewById(R.id.cashOrgApprDate);
            this.mCashCancelOrgDate = textView.getText().toString();
            if (this.mCashCancelOrgDate.length() <= 0) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("원거래 날짜를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
            // Same two-step date check as the card form.
            if (!Utils.checkDate2(this.mCashCancelOrgDate)) {
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage("원거래 날짜를 확인해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                textView.requestFocus();
                return;
            }
        }

        // 취소 전문 생성 및 취소요청
        if (mPayType == 0) { // 카드
            // The builders read the member strings filled above, so they must run only after the
            // branch for the same mPayType has passed every check.
            this.mRequestCancelApproval = requestCardCancelTelex();
            // The whole telegram goes to the error log as text, decoded with the platform default
            // charset.
            Log.e(TAG, new String(this.mRequestCancelApproval, 0, this.mRequestCancelApproval.length));
        } else if (mPayType == 1) { // 현금
            this.mRequestCancelApproval = requestCashCancelTelex();
            Log.e(TAG, new String(this.mRequestCancelApproval, 0, this.mRequestCancelApproval.length));
        } else {
            // With no recognised pay type there is no telegram, and requestCancelProc skips the
            // launch.
            this.mRequestCancelApproval = null;
        }
        requestCancelProc();
    }

    /*
        생성한 전문을 PaymentIntentActivity 에 전달
     */
    public void requestCancelProc() {
        // Hands the telegram bytes and their length to PaymentIntentActivity and waits for its
        // result. The request code is mPayType, 0 for card and 1 for cash, and onActivityResult
        // handles both alike.
        if (mRequestCancelApproval != null) {
            mIntent = new Intent(this, PaymentIntentActivity.class);
            mIntent.putExtra("Telegram", mRequestCancelApproval);
            mIntent.putExtra("TelegramLength", mRequestCancelApproval.length);
            this.startActivityForResult(mIntent, mPayType);
        }
    }

    /*
        PaymentIntentActivity 에서 onResult 받았을때
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_CANCELED the four returned texts are shown together; missing notices become
        // empty lines. A null data intent throws inside the try and is only logged.
        if (resultCode == RESULT_CANCELED) {
            try {
                String message1 = data.getStringExtra("message1");
                String message2 = data.getStringExtra("message2");
                String notice1 = data.getStringExtra("notice1");
                notice1 = notice1 == null ? "" : notice1;
                String notice2 = data.getStringExtra("notice2");
                notice2 = notice2 == null ? "" : notice2;

                String msg = message1 + "\n" + message2 + "\n" + notice1 + "\n" + notice2;
                new AlertDialog.Builder(this).setTitle("KSCAT-A").setMessage(msg).setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

            } catch (Exception e) {
                // Any exception while reading the extras or showing the dialog is written through
                // Utils.LogWrapper and not rethrown.
                Utils.LogWrapper.writeLog(this, TAG, Utils.getPrintStackTrace(e));
            }
        }
        else if (resultCode == RESULT_OK) {
            // A missing "result" extra defaults to 1, so only an explicit 0 counts as success; any
            // other value leaves the screen open with no message. Result codes other than OK and
            // CANCELED are ignored.
            int result = data.getIntExtra("result", 1); //결과
            switch (result) {
                case 0: //성공
                    Toast.makeText(getApplicationContext(), "취소성공", Toast.LENGTH_LONG).show();
                    // RESULT_OK is passed up to whichever activity started this screen before it
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    // kscat 연동 결제취소 (카드)
    public byte[] requestCardCancelTelex() {
        /**
         * TELEX
         */
        // 전문 헤더 "IC"(2)
        byte[] send = new byte[]{73, 67};

        // 전문구분(2)
        send = Utils.insertBytes(send, send.length, "01".getBytes());

        // Builds the card cancel request by appending fields in wire order with Utils.insertBytes,
        // each call returning a longer array. The amounts, installment, original approval number
        // and date come from getInputData already padded to their widths. The cash builder writes
        // the same kind and code bytes at this point.
        send = Utils.insertBytes(send, send.length, "0420".getBytes());

        // 전문형식 (1)
        send = Utils.insertBytes(send, send.length, "N".getBytes());

        // 단말기번호
        send = Utils.insertBytes(send, send.length, mApp.getDptId().getBytes());

        // 상점관리번호(4)
        send = Utils.insertBytes(send, send.length, "    ".getBytes());

        // 명령코드(12)
        send = Utils.insertBytes(send, send.length, "            ".getBytes());

        // 거래구분(1)
        send = Utils.insertBytes(send, send.length, "S".getBytes());

        // KEY SEQ(20)
        send = Utils.insertBytes(send, send.length, "                    ".getBytes());

        // WORK KEY(20)
        send = Utils.insertBytes(send, send.length, "                    ".getBytes());

        // 단말기구분(1)
        send = Utils.insertBytes(send, send.length, "1".getBytes());

        // S/W 모델번호
        send = Utils.insertBytes(send, send.length, mApp.getSwModelNo().getBytes());

        // Reader 모델번호
        String reader = mApp.getReaderModelNo();
        // The stored reader model number goes in at whatever length it has. The cash builder
        // instead substitutes a fixed placeholder when it is not exactly 16 characters.
        send = Utils.insertBytes(send, send.length, reader.getBytes());

        // Printer 모델번호(40)
        String printer = "                                        ";
        // The printer field is 40 spaces unless printing is enabled and the print type is not
        // DEF_PRINT_NONE. In that case it is "PRT" padded with spaces to 40.
        if(mApp.isPrintUse() && !mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_NONE)) {
            printer = "PRT                                     ";
        }
        send = Utils.insertBytes(send, send.length, printer.getBytes());

        // Filler(37)
        byte[] filler = "                                     ".getBytes();
        // Card requests fill this 37-byte slot with spaces, where the cash request carries the
        // padded receipt number.
        send = Utils.insertBytes(send, send.length, filler);

        // 필드구분(1)
        send = Utils.insertBytes(send, send.length, GarveLiaCode.FS);

        // 할부개월(2)
        send = Utils.insertBytes(send, send.length, this.mCardCancelInst.getBytes());

        // 거래금액(12)
        send = Utils.insertBytes(send, send.length, this.mCardCancelAmt.getBytes());

        // 봉사료(12)
        send = Utils.insertBytes(send, send.length, this.mCardServiceAmt.getBytes());

        // 부가세(12)
        send = Utils.insertBytes(send, send.length, this.mCardVAT.getBytes());

        // 공급가액(12)
        send = Utils.insertBytes(send, send.length, this.mCardSupplyAmt.getBytes());

        // 비과세(12)
        send = Utils.insertBytes(send, send.length, this.mCardTaxfreeAmt.getBytes());

        // 부분승인구분(2)
        send = Utils.insertBytes(send, send.length, "AA".getBytes());

        // 포인트카드(16)
        send = Utils.insertBytes(send, send.length, "0000000000000000".getBytes());

        // 원거래승인번호(12)
        send = Utils.insertBytes(send, send.length, this.mCardCancelOrgApprNo.getBytes());

        // 원거래일자(6)
        send = Utils.insertBytes(send, send.length, this.mCardCancelOrgDate.getBytes());

        // 예비필드(163)
        byte[] blank = new byte[163]; Arrays.fill(blank, (byte)0x20);
        // The reserved field is 163 bytes of 0x20, the space character.
        send = Utils.insertBytes(send, send.length, blank);

        // 5만원 초과 시 공백, 이하 시 N (1)
        if(Integer.parseInt(mCardCancelAmt) > 50000)
            send = Utils.insertBytes(send, send.length, " ".getBytes());
        else
            send = Utils.insertBytes(send, send.length, "N".getBytes());

        // The flag just before follows the amount: 60000 gives a space, while 30000 gives "N", and
        // so does exactly 50000. It parses the 12-character amount field, which therefore must be
        // parseable as an int. The finished body then goes through
        // Utils.recreatePacketByApprovalFormat, whose output is what requestCancelProc sends.
        return Utils.recreatePacketByApprovalFormat(send);
    }

    // kscat 연동 결제취소 (현금영수증)
    public byte[] requestCashCancelTelex() {
        /**
         * TELEX
         */
        // 전문 헤더 "HK"(2)
        byte[] send = new byte[]{72, 75};

        // 전문구분(2)
        send = Utils.insertBytes(send, send.length, "01".getBytes());

        // Builds the cash-receipt cancel request by the same appending as the card builder, from
        // the cash fields getInputData prepared. It differs in its header bytes, transaction kind
        // "K", terminal kind "9" and the reader-length check. It also has the receipt number in
        // place of the filler, reason and trader-type bytes after the field separator, and a final
        // flag of "N".
        send = Utils.insertBytes(send, send.length, "0420".getBytes());

        // 전문형식 (1)
        send = Utils.insertBytes(send, send.length, "N".getBytes());

        // 단말기번호
        send = Utils.insertBytes(send, send.length, mApp.getDptId().getBytes());

        // 상점관리번호(4)
        send = Utils.insertBytes(send, send.length, "    ".getBytes());

        // 명령코드(12)
        send = Utils.insertBytes(send, send.length, "            ".getBytes());

        // 거래구분(1)
        send = Utils.insertBytes(send, send.length, "K".getBytes());

        // KEY SEQ(20)
        send = Utils.insertBytes(send, send.length, "                    ".getBytes());

        // WORK KEY(20)
        send = Utils.insertBytes(send, send.length, "                    ".getBytes());

        // 단말기구분(1)
        send = Utils.insertBytes(send, send.length, "9".getBytes());

        // S/W 모델번호
        send = Utils.insertBytes(send, send.length, mApp.getSwModelNo().getBytes());

        // Reader 모델번호(16)
        String reader = mApp.getReaderModelNo();
        // A reader model number of exactly 16 characters is sent as stored; any other length sends
        // sixteen '#' characters, so the field is 16 wide either way.
        if(reader.length() == 16) send = Utils.insertBytes(send, send.length, reader.getBytes()); // REAL 실제값
        else send = Utils.insertBytes(send, send.length, "################".getBytes()); // TEST 가상값

        // Printer 모델번호(40)
        String printer = "                                        ";
        // Same printer rule as the card builder.
        if(mApp.isPrintUse() && !mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_NONE)) {
            printer = "PRT                                     ";
        }

        send = Utils.insertBytes(send, send.length, printer.getBytes());

        // 거래자식별번호(37)
        send = Utils.insertBytes(send, send.length, this.mCashCancelTraderNo.getBytes());

        // 필드구분(1)
        send = Utils.insertBytes(send, send.length, GarveLiaCode.FS);

        // 거래사유구분(1)
        send = Utils.insertBytes(send, send.length, this.mCashCancelReason.getBytes());

        // 거래자구분(1)
        send = Utils.insertBytes(send, send.length, this.mCashCancelTraderType.getBytes());

        // 거래금액(12)
        send = Utils.insertBytes(send, send.length, this.mCashCancelAmt.getBytes());

        // 봉사료(12)
        send = Utils.insertBytes(send, send.length, this.mCashServiceAmt.getBytes());

        // 부가세(12)
        send = Utils.insertBytes(send, send.length, this.mCashVAT.getBytes());

        // 공급가액(12)
        send = Utils.insertBytes(send, send.length, this.mCashSupplyAmt.getBytes());

        // 비과세(12)
        send = Utils.insertBytes(send, send.length, this.mCashTaxfreeAmt.getBytes());

        // 부분승인구분(2)
        send = Utils.insertBytes(send, send.length, "AA".getBytes());

        // 포인트카드(16)
        send = Utils.insertBytes(send, send.length, "0000000000000000".getBytes());

        // 원거래승인번호(12)
        send = Utils.insertBytes(send, send.length, this.mCashCancelOrgApprNo.getBytes());

        // 원거래일자(6)
        send = Utils.insertBytes(send, send.length, this.mCashCancelOrgDate.getBytes());

        // 예비필드(163)
        byte[] blank = new byte[163]; Arrays.fill(blank, (byte)0x20);
        // Same 163-byte space reserve as the card request.
        send = Utils.insertBytes(send, send.length, blank);

        // 마지막 구분값 N (1)
        send = Utils.insertBytes(send, send.length, "N".getBytes());

        // The last flag is fixed at "N" whatever the amount, unlike the card request's 50000
        // threshold. The body is then passed through Utils.recreatePacketByApprovalFormat.
        return Utils.recreatePacketByApprovalFormat(send);
    }
}
