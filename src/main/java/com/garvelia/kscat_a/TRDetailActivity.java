/*
 * Shows one stored payment transaction, found by date and index from the launching intent, and
 * lets the user print or cancel it. onCreate reads the extras, queries DBHelper, then dataView
 * picks the credit or cash-receipt panel by transaction code and fills it from mTrData. mTrData is
 * the shared record that the print and both cancel paths read. A cancel either builds a
 * fixed-layout request packet here and hands it to PaymentIntentActivity, or passes the original
 * fields to CancelActivity; onActivityResult relays the outcome to this activity's caller and
 * closes.
 */
package com.garvelia.kscat_a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.print.Print;
import com.garvelia.kscat_a.reader.Reader;
import com.garvelia.kscat_a.sqlite.DBHelper;
import com.garvelia.kscat_a.sqlite.TransactionContract;

import java.util.Arrays;

public class TRDetailActivity extends AppCompatActivity {
	final static String TAG = "TRDetailActivity";

	/**
	 * Scratch reference reused for whichever TextView is being filled next; it carries no meaning
	 * between methods.
	 */
	TextView mTv;
	Context mContext;
	/**
	 * Application object cast to StateSetting; it supplies the dealer ID, software and reader
	 * model numbers and print settings used by printing and by both cancel packets.
	 */
	StateSetting mApp;
	Reader mReader;

	Intent mIntent;

	/**
	 * Together with mTrIndex this is the lookup key; getIntentData must set both before
	 * dbInquiryByKeydata runs.
	 */
	String mTrDate;
	int    mTrIndex;
	/**
	 * dataView renders nothing while this is null, but printProc and the cancel paths read it
	 * directly, so they depend on the lookup having found a record.
	 */
	TransactionContract.TransactionData mTrData = null;
	DBHelper dbHelper;

	@Override
    protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView( R.layout.activity_tr_detail );

		mApp = (StateSetting) this.getApplication();
		mContext = this;
		dbHelper = new DBHelper( this );

		// The extras are read first because the query below uses mTrDate and mTrIndex.
		getIntentData();
		dbInquiryByKeydata( mTrDate, mTrIndex );

		mReader = null;
	}

	void getIntentData() {
		mIntent = getIntent();
		// A missing index falls back to 1; a missing date leaves mTrDate null and is passed to the
		// query as is.
		mTrIndex = mIntent.getIntExtra( "trIndex", 1 );
		mTrDate  = mIntent.getStringExtra( "trDate" );
	}

	void dbInquiryByKeydata( String trDate, int trIndex ) {
		// The fetched record replaces mTrData and is rendered at once.
		mTrData = dbHelper.getTransactionDataByIndex( trDate, trIndex );
		dataView();
	}

	void dataView() {
		if( mTrData != null ) {
			try {
				// Codes are compared after trimming: IC and MS both use the credit panel, HK uses
				// the cash panel, and any other code leaves the panels as the layout defines them.
				if( mTrData.mTRTransactionCode.trim().equals( "IC" ) || mTrData.mTRTransactionCode.trim().equals( "MS" ) ) {
					makeICReceipt();
				}else if( mTrData.mTRTransactionCode.trim().equals( "HK" ) ) {
					makeHKReceipt();
				}
			}catch( Exception e ) {
				// Any exception while filling, such as a card number shorter than 16 characters or
				// a non-numeric installment, is logged and closes the activity.
				Utils.LogWrapper.writeLog( this, TAG, Utils.getPrintStackTrace( e ) );
				finish();
			}
		}
	}

	void makeICReceipt() {
		// Both panels live in one layout; exactly one is made visible here.
		findViewById( R.id.creditReceipt ).setVisibility( View.VISIBLE );
		findViewById( R.id.cashReceipt ).setVisibility( View.INVISIBLE );

		// 거래구분( 승인, 취소 )
		if( mTrData.mTRTransferCode.trim().equals( "0210") ) {
			mTv = (TextView) findViewById( R.id.headerText );
			mTv.setText( "[신용 승인]" );
		}else {
			mTv = (TextView) findViewById( R.id.headerText );
			mTv.setText( "[신용 승인 취소]" );
			findViewById( R.id.trCancelBtn ).setVisibility( View.INVISIBLE );
		}

		mTv = (TextView) findViewById( R.id.cardNo );
		// Only the first 16 characters of the trimmed card number are shown; a shorter value
		// throws and is handled by dataView's catch.
		mTv.setText( mTrData.mCardNo.trim().substring( 0, 16 ) );

		mTv = (TextView) findViewById( R.id.cardName );
		mTv.setText( mTrData.mTRCardCategoryName.trim() );

		mTv = (TextView) findViewById( R.id.cardPurchaseCompanyName );
		mTv.setText( mTrData.mTRPurchaseCompanyName.trim() );

		String tid = mTrData.mTRDeviceNumber.trim();
		mTv = (TextView) findViewById( R.id.TID );
		tid = Utils.mask( tid, 0, 4, '*' );
		mTv.setText( tid );

		mTv = (TextView) findViewById( R.id.merchantNo ); // 가맹점번호
		mTv.setText( mTrData.mTRMerchantNumber.trim() );

		mTv = (TextView) findViewById( R.id.apprDate ); // 승인일자
		mTv.setText( Utils.getTransDate( mTrData.mTRTransferDate.trim(), false ) );

		mTv = (TextView) findViewById( R.id.apprNo ); // 승인번호
		mTv.setText( mTrData.mTRApprovalNumber.trim() );

		mTv = (TextView) findViewById( R.id.vanTrNo ); // VAN접수번호
		mTv.setText( mTrData.mTRTransactionUniqueNumber.trim() );

		mTv = (TextView) findViewById( R.id.totAmt );
		// An installment of "00" is shown as 일시불; otherwise it is parsed as an integer, so "03"
		// shows as "3개월".
		if( mTrData.mInstallment.trim().equals( "00" ) ) {
			mTv.setText( Utils.formatCurrency( mTrData.mTotalAmt.trim() ) + "원 [할부개월 : 일시불]" );
		}else {
			mTv.setText( Utils.formatCurrency( mTrData.mTotalAmt.trim() ) + "원 [할부개월 : " + Integer.parseInt( mTrData.mInstallment ) + "개월]" );
		}

		mTv = (TextView) findViewById( R.id.VAT );
		mTv.setText( Utils.formatCurrency( mTrData.mVAT.trim() ) + "원" );

		mTv = (TextView) findViewById( R.id.ServiceAmt );
		mTv.setText( Utils.formatCurrency( mTrData.mServiceAmt.trim() ) + "원" );

		mTv = (TextView) findViewById( R.id.supplyAmt );
		mTv.setText( Utils.formatCurrency( mTrData.mSupplyAmt.trim() ) + "원" );

		// 거래잔액
		if( mTrData.mTRBalance.trim().length() > 0 ) {
			if( Integer.parseInt( mTrData.mTRBalance.trim() ) > 0 ) {
				mTv = (TextView) findViewById( R.id.text13 );
				mTv.setVisibility( View.VISIBLE );
				mTv = (TextView) findViewById( R.id.balance );
				mTv.setVisibility( View.VISIBLE );
				mTv.setText( Utils.formatCurrency( mTrData.mTRBalance.trim() ) + "원" );
			}else {
				mTv = (TextView) findViewById( R.id.text13 );
				mTv.setVisibility( View.INVISIBLE );
				// INVISIBLE alone would keep the row's space, so the height is also set to zero to
				// collapse it.
				mTv.setHeight( 0 );
				mTv = (TextView) findViewById( R.id.balance );
				mTv.setVisibility( View.INVISIBLE );
				mTv.setHeight( 0 );
			}
		}else {
			mTv = (TextView) findViewById( R.id.text13 );
			mTv.setVisibility( View.INVISIBLE );
			mTv.setHeight( 0 );
			mTv = (TextView) findViewById( R.id.balance );
			mTv.setVisibility( View.INVISIBLE );
			mTv.setHeight( 0 );
		}

		mTv = (TextView) findViewById( R.id.message1 );
		mTv.setText( mTrData.mTRMessage1.trim() );

		mTv = (TextView) findViewById( R.id.message2 );
		mTv.setText( mTrData.mTRMessage2.trim() );
		mTv = (TextView) findViewById( R.id.notice1 );
		mTv.setText( mTrData.mNotice1.trim() );
		mTv = (TextView) findViewById( R.id.notice2 );
		mTv.setText( mTrData.mNotice2.trim() );
	}

	void makeHKReceipt() {
		findViewById( R.id.creditReceipt ).setVisibility( View.INVISIBLE );
		findViewById( R.id.cashReceipt ).setVisibility( View.VISIBLE );

		// 거래구분( 승인, 취소 )
		if( mTrData.mTRTransferCode.trim().equals( "0210") ) {
			// Same approval/cancellation rule as the credit panel, using the cash panel's own
			// views.
			mTv = (TextView) findViewById( R.id.cash_headerText );
			mTv.setText( "[현금영수증 승인]" );
		}else {
			mTv = (TextView) findViewById( R.id.cash_headerText );
			mTv.setText( "[현금영수증 승인 취소]" );
			findViewById( R.id.cash_trCancelBtn ).setVisibility( View.INVISIBLE );
		}

		mTv = (TextView) findViewById( R.id.cash_cardNo );
		// These two fixed customer numbers are shown as 자진발급 rather than the number;
		// cashCancelProc checks the same two values to choose its cancel path.
		if( mTrData.mCashCustNo.trim().equals( "01000001234" ) || mTrData.mCashCustNo.trim().equals( "0100001234" ) ) {
			mTv.setText( "자진발급" );
		}else {
			mTv.setText( mTrData.mCashCustNo.trim() );
		}

		String tid = mTrData.mTRDeviceNumber.trim();
		mTv = (TextView) findViewById( R.id.cash_TID );
		tid = Utils.mask( tid, 0, 4, '*' );
		mTv.setText( tid );

		mTv = (TextView) findViewById( R.id.cash_apprDate ); // 승인일자
		mTv.setText( Utils.getTransDate( mTrData.mTRTransferDate.trim(), false ) );
		mTv = (TextView) findViewById( R.id.cash_apprNo );   // 승인번호
		mTv.setText( mTrData.mTRApprovalNumber.trim() );

		mTv = (TextView) findViewById( R.id.cash_vanTrNo );  // VAN접수번호
		mTv.setText( mTrData.mTRTransactionUniqueNumber.trim() );

		mTv = (TextView) findViewById( R.id.cash_totAmt );   // 총금액
		// The second character of mInstallment is the issue type: "00" shows 소득공제 and "01" shows
		// 지출증빙; any other character leaves the total amount unset, and a value shorter than two
		// characters throws.
		if( mTrData.mInstallment.substring( 1, 2 ).equals( "0" ) ) // 발행구분 : 소득공제
		{
			mTv.setText( Utils.formatCurrency( mTrData.mTotalAmt.trim() ) + "원 [소득공제]" );
		}else if( mTrData.mInstallment.substring( 1, 2 ).equals( "1" ) ) // 발행구분 : 지출증빙
		{
			mTv.setText( Utils.formatCurrency( mTrData.mTotalAmt.trim() ) + "원 [지출증빙]" );
		}

		mTv = (TextView) findViewById( R.id.cash_VAT );      // 부가세
		mTv.setText( Utils.formatCurrency( mTrData.mVAT.trim() ) + "원" );
		mTv = (TextView) findViewById( R.id.cash_supplyAmt );// 공급가
		mTv.setText( Utils.formatCurrency( mTrData.mSupplyAmt.trim() ) + "원" );

		mTv = (TextView) findViewById( R.id.cash_message1 );
		mTv.setText( mTrData.mTRMessage1.trim() );
		mTv = (TextView) findViewById( R.id.cash_message2 );
		mTv.setText( mTrData.mTRMessage2.trim() );
		mTv = (TextView) findViewById( R.id.cash_notice1 );
		mTv.setText( mTrData.mNotice1.trim() );
		mTv = (TextView) findViewById( R.id.cash_notice2 );
		mTv.setText( mTrData.mNotice2.trim() );
	}

	/**
	 * Dispatches by view id: both panels' print buttons share printProc and both close buttons
	 * just finish. Each cancel button first requires a non-empty dealer ID from settings; without
	 * one, a dialog that only has an OK button asks the user to register the terminal ID and
	 * nothing is sent.
	 */
	public void mOnClick( View v ) {
		// Built on every click but only shown in the cancel branches when the dealer ID is
		// missing.
		AlertDialog.Builder b = new AlertDialog.Builder( this );

		switch( v.getId() ) {
			case R.id.printCardReceipt: // 출력( 신용거래 출력 버튼 )
			case R.id.printCashReceipt: // 출력( 현금거래 출력 버튼 )
				printProc();
			break;
			case R.id.trCancelBtn: // 거래취소( 신용거래 취소 버튼 )
				if( mApp.getDptId().length() == 0 ) {
					b.setTitle( getResources().getString( R.string.app_name ) )
						.setMessage( "환경설정에서 가맹점 TID를 등록 후 다시 시도해주세요." )
						.setCancelable( false )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface d, int which ) {
								// DO NOTHING
							}
						})
						.show();
				}else {
					cardCancelProc();
				}
			break;
			case R.id.cash_trCancelBtn: // 거래취소( 현금거래 취소 버튼 )
				if( mApp.getDptId().length() == 0 ) {
					b.setTitle( getResources().getString( R.string.app_name ) )
						.setMessage( "환경설정에서 가맹점 TID를 등록 후 다시 시도해주세요." )
						.setCancelable( false )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface d, int which ) {
								// DO NOTHING
							}
						})
						.show();
				}else {
					cashCancelProc();
				}
			break;
			case R.id.closeBtn:      // 닫기( 신용거래 닫기 버튼 )
			case R.id.cash_closeBtn: // 닫기( 현금거래 닫기 버튼 )
				finish();
			break;
		}
	}

	public void printProc() {
		Print prt = new Print( this );

		// Printing needs both device support and the print setting; each failed condition shows
		// its own toast, so both can appear together.
		if( !prt.IsPrinting() || !mApp.isPrintUse() ) {
			if( !prt.IsPrinting() ) {
				Toast toast = Toast.makeText( getApplicationContext(), "미지원 기종", Toast.LENGTH_SHORT );
				toast.show();
			}

			if( !mApp.isPrintUse() ) {
				Toast toast = Toast.makeText( getApplicationContext(), "프린터 출력 미설정", Toast.LENGTH_SHORT );
				toast.show();
			}

			return;
		}

		// Prints the stored record unchanged, whether credit or cash.
		prt.ReceiptPrint( mTrData );
	}

	// 현금 취소 처리
	public void cashCancelProc() {
		Intent intent = null;
		byte[] req_send_array = null;

		// 자진발급 번호인 경우 취소 전문을 직접 생성
		if( mTrData.mCashCustNo.equals( "01000001234" ) || mTrData.mCashCustNo.equals( "0100001234" ) ) {
			req_send_array = requestCashCancelTelex();

			intent = new Intent( this, PaymentIntentActivity.class );
			intent.putExtra( "Telegram", req_send_array );
			intent.putExtra( "TelegramLength", req_send_array.length );
		}else {
			intent = new Intent( this, CancelActivity.class );
			intent.putExtra( "trData",           "O" );
			intent.putExtra( "installment",      mTrData.mInstallment );
			intent.putExtra( "totalAmt",         mTrData.mTotalAmt );
			intent.putExtra( "trApprovalNumber", mTrData.mTRApprovalNumber );
			intent.putExtra( "trTransferDate",   mTrData.mTRTransferDate );
		}

		// Both paths share the cancel request code, so onActivityResult treats their results the
		// same way.
		startActivityForResult( intent, GarveLiaCode.DEF_REQUEST_CANCEL );
	}

	/**
	 * Each insertBytes call appends at the current array length, so the order of calls below is
	 * the byte order of the packet; the assembled bytes then go through
	 * Utils.recreatePacketByApprovalFormat, whose result is returned.
	 */
	public byte[] requestCashCancelTelex() {
		byte[] 	cash_send_telex;
		byte[] 	terminal_info_result;
		String	temp = null;

		// 1)HEADER
		temp = "HK";
		// Starts from "HK" and inserts "01" at offset 2, giving "HK01" before the transfer code is
		// appended.
		cash_send_telex = Utils.insertBytes( temp.getBytes(), 2, "01".getBytes() );
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "0420".getBytes() ); // 전송코드(0420)
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "N".getBytes() ); // 서명코드(N)
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mApp.getDptId().getBytes() ); // 대리점ID

		// 2)BODY
		// 3) 명세부 삼성, 신한 전용( 스킵 )
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "    ".getBytes() );
		// 4) 가맹점ID
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "            ".getBytes() ); // VAN ID
		// 5) 작업구분
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "K".getBytes() );
		// 6) 보류거절구분
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "                    ".getBytes() );
		// 7) 거래구분자
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "                    ".getBytes() );
		// 8) 서비스구분
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "9".getBytes() );
		// 9) 응용프로그램버전
		String swModelNo = mApp.getSwModelNo();
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, swModelNo.getBytes() );
		// 10) 인식기버전
		String temp_readerModelNo = mApp.getReaderModelNo();
		if( temp_readerModelNo.equals( "" ) ) {
			// An empty reader model is replaced by a fixed run of 16 '#' characters so this field
			// is never empty.
			temp_readerModelNo = "################";
		}

		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, temp_readerModelNo.getBytes() );
		// 11) 단말기속성
		String frontEndType;
		// "PRT" followed by padding is sent only when printing is enabled and the print type is
		// not DEF_PRINT_NONE; otherwise a blank value of the same width is sent.
		if( mApp.isPrintUse() ) {
			String printType= mApp.getPrintType();
			if( printType.equals( GarveLiaCode.DEF_PRINT_NONE ) ) {
				frontEndType = "                                        ";
			}else {
				frontEndType = "PRT                                     ";
			}
		}else {
			frontEndType = "                                        ";
		}

		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, frontEndType.getBytes() );
		// 12) 카드BIN
		temp = String.format( "%-37s", mTrData.mCashCustNo );
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, temp.getBytes() );
		// 13) 카드관련 FS
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, GarveLiaCode.FS );
		// 14) 전표매수
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "1".getBytes() );
		// 15) 발행구분
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mInstallment.substring( 1, 2 ).getBytes() );
		// 16) 금액
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mTotalAmt.getBytes() );
		// 17) 봉사료
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mServiceAmt.getBytes() );
		// 18) 부가세
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mVAT.getBytes() );
		// 19) 공급가
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mSupplyAmt.getBytes() );
		// 20) 비과세금액
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mTaxfreeAmt.getBytes() );
		// 21) 원거래승인종류
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "AA".getBytes() );
		// 22) 원거래번호
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "0000000000000000".getBytes() );
		// 23) 원거래승인번호
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, mTrData.mTRApprovalNumber.getBytes() );
		// 24) 원거래승인일자
		temp = mTrData.mTRTransferDate.substring( 0, 6 );
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, temp.getBytes() );
		// 25) Terminal 정보( 사용안함 )
		terminal_info_result = new byte[ 163 ];
		Arrays.fill( terminal_info_result, (byte) 0x20 );
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, terminal_info_result );

		// 복합거래인 경우 아래 필드에 ‘Y’를 입력
		cash_send_telex = Utils.insertBytes( cash_send_telex, cash_send_telex.length, "N".getBytes() ); // 'N'

		cash_send_telex = Utils.recreatePacketByApprovalFormat( cash_send_telex );

		return cash_send_telex;
	}

	// 신용 취소 처리
	public void cardCancelProc() {
		Intent intent = null;
		byte[] req_send_array = null;

		req_send_array = requestCardCancelTelex();

		intent = new Intent( this, PaymentIntentActivity.class );
		intent.putExtra( "Telegram", req_send_array );
		intent.putExtra( "TelegramLength", req_send_array.length );

		startActivityForResult( intent, GarveLiaCode.DEF_REQUEST_CANCEL );
	}

	/**
	 * Follows the same append-in-order layout as requestCashCancelTelex, with these differences:
	 * header "IC", work code "S", service code "1", the reader model sent without an empty-value
	 * fallback, 37 blank spaces in place of the card BIN, the full installment string, and a final
	 * signature flag chosen by amount.
	 */
	public byte[] requestCardCancelTelex() {
		byte[] card_send_telex;
		byte[] terminal_info_result;
		String temp = null;

		// 1)HEADER
		temp = "IC";
		card_send_telex = Utils.insertBytes( temp.getBytes(), 2, "01".getBytes() );
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "0420".getBytes() ); // 전송코드(0420)
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "N".getBytes() ); // 서명코드(N)
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mApp.getDptId().getBytes() ); // 대리점ID

		// 2)BODY
		// 3) 명세부 삼성, 신한 전용( 스킵 )
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "    ".getBytes() );
		// 4) 가맹점ID
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "            ".getBytes() );
		// 5) 작업구분
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "S".getBytes() );
		// 6) 보류거절구분
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "                    ".getBytes() );
		// 7) 거래구분자
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "                    ".getBytes() );
		// 8) 서비스구분
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "1".getBytes() );
		// 9) 응용프로그램버전
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mApp.getSwModelNo().getBytes() );
		// 10) 인식기버전
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mApp.getReaderModelNo().getBytes() );
		// 11) 단말기속성
		String frontEndType;
		if( mApp.isPrintUse() ) {
			String printType = mApp.getPrintType();
			if( printType.equals( GarveLiaCode.DEF_PRINT_NONE ) ) {
				frontEndType = "                                        ";
			}else {
				frontEndType = "PRT                                     ";
			}
		}else {
			frontEndType = "                                        ";
		}

		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, frontEndType.getBytes() );
		// 12) 카드BIN
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "                                     ".getBytes() );
		// 13) 카드관련 FS
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, GarveLiaCode.FS );
		// 14) 할부
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mInstallment.getBytes() );

		// 15) 금액
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mTotalAmt.getBytes() );
		// 16) 봉사료
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mServiceAmt.getBytes() );
		// 17) 부가세
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mVAT.getBytes() );
		// 18) 공급가
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mSupplyAmt.getBytes() );
		// 19) 비과세금액
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mTaxfreeAmt.getBytes() );
		// 20) 원거래승인종류
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "AA".getBytes() ); 
		// 21) 원거래번호
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "0000000000000000".getBytes() );
		// 22) 원거래승인번호
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, mTrData.mTRApprovalNumber.getBytes() );
		// 23) 원거래승인일자
		temp = mTrData.mTRTransferDate.substring( 0, 6 );
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, temp.getBytes() );
		// 24) Terminal 정보( 사용안함 )
		terminal_info_result = new byte[ 163 ];
		Arrays.fill( terminal_info_result, (byte) 0x20 );
		card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, terminal_info_result );

		// 25) 서명 플래그
		if( Integer.parseInt( mTrData.mTotalAmt ) > 50000 ) {
			card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, " ".getBytes() );
		}else {
			card_send_telex = Utils.insertBytes( card_send_telex, card_send_telex.length, "N".getBytes() );
		}

		card_send_telex = Utils.recreatePacketByApprovalFormat( card_send_telex );

		return card_send_telex;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		// Only the cancel request is handled; RESULT_OK is passed up without data, RESULT_CANCELED
		// passes the child's data along, and any other code sets no result, yet the activity still
		// closes in every case.
		if( requestCode == GarveLiaCode.DEF_REQUEST_CANCEL ) {
			if( resultCode == RESULT_OK ) {
				setResult( RESULT_OK );
			}else if( resultCode == RESULT_CANCELED ) {
				setResult( RESULT_CANCELED, data );
			}

			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
