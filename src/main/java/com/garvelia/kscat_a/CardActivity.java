/*
 * Card payment screen that reads the amount and installment months, can collect additional info
 * through AddInfoActivity, builds an approval request message and hands it to
 * PaymentIntentActivity. A tap on approval either calls requestApproval directly or first starts
 * AddInfoActivity, whose OK result feeds the entered text back into requestApproval.
 * requestApproval checks the input, computes the tax breakdown with CalcTax and stores formatted
 * fields in a Bundle. requestCardApprovalTelex then turns that Bundle into the byte message.
 * onActivityResult tells the two child screens apart by request code and finishes this screen with
 * RESULT_OK only when success is reported.
 */
package com.garvelia.kscat_a;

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

@SuppressWarnings("unused")
public class CardActivity extends AppCompatActivity {

	static final String TAG = "CardActivity";

	/**
	 * Shared application state that supplies the tax rates, print settings, the add-info flag and
	 * the device and model ids written into the message.
	 */
	StateSetting		mApp;
	Intent				mIntent;

	/**
	 * Reused tax calculator; each request calls setConfig before reading the service, VAT, supply
	 * and tax-free amounts.
	 */
	CalcTax				mTax;

	TextView			mTextView;
	// ////////////////////////////////////////////////////////////////////////////////
	// TrxType
	int					PAYMENT_CARD		= 1;
	/**
	 * Request codes: PAYMENT_CARD for the payment screen and PAYMENT_ADDINFO for AddInfoActivity.
	 * onActivityResult branches on them.
	 */
	int 				PAYMENT_ADDINFO		= 10;

	/**
	 * Card type chosen with the radio buttons. Only 0 stays in effect, because choosing type 1 is
	 * reverted at once.
	 */
	int mCardType = 0;

	// ////////////////////////////////////////////////////////////////////////////////
	// onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		mApp = (StateSetting) getApplication();

		mTax = new CalcTax();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// dispatchTouchEvent(MotionEvent ev)
	// 화면을 터치 했을 때, 키보드 내림 작업
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Hides the soft keyboard when a touch release or move lands outside the focused EditText.
		// The event is always passed on to super, so normal handling continues.
		View v = getCurrentFocus();
		if ( v != null &&
				(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
				v instanceof EditText &&
				!v.getClass().getName().startsWith("android.webkit.") )
		{
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the view's parent coordinates so it can be
			// compared with getLeft, getRight, getTop and getBottom.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];

			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void mOnClick(View v) {

		View view = null;

		switch (v.getId()) {
			case R.id.ApprBtn:
				// With the add-info setting on, approval waits for AddInfoActivity, and its OK
				// result calls requestApproval with the entered text.
				if(mApp.isAddInfoSetting()) {
					Intent intent = new Intent(this, AddInfoActivity.class);
					startActivityForResult(intent, PAYMENT_ADDINFO);
				}
				else {
					requestApproval("");
				}
				break;
			case R.id.rd1:
				mCardType = 0;
				break;
			case R.id.rd2:
				mCardType = 1;

				Toast.makeText(getApplicationContext(), "미지원 기능입니다.", Toast.LENGTH_SHORT).show();
				// Type 1 is refused: rd1 is selected and handled again through mOnClick, which
				// resets mCardType to 0.
				view = findViewById(R.id.rd1);
				view.setSelected(true);
				mOnClick(view);
				break;
			default:
				break;
		}
	}

	protected void requestApproval(String szAddInfo) {
		Bundle bundle	= new Bundle();

		// The amount view is also kept in mTextView so the error branches can move focus back to
		// it.
		String szTmpApprAmt = String.valueOf((mTextView = (TextView) findViewById(R.id.EdtApprAmt)).getText());
		if (szTmpApprAmt.length() > 0)
		{
			// Amounts below 100 only show a dialog and focus the amount field. For example, 99 is
			// refused and 100 goes on.
			if(Integer.parseInt(szTmpApprAmt) < 100) {
				new AlertDialog.Builder(this)
						.setTitle("KSCAT-A")
						.setMessage("100원부터 결제가 가능합니다.")
						.setCancelable(false)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						})
						.show();

				mTextView.requestFocus();
			} else {

				// 부가세 계산 : 총금액, 가맹점부가세율, 가맹점봉사료율, 봉사료계산방식
				mTax.setConfig(Long.parseLong(szTmpApprAmt), mApp.getVatRate(), mApp.getServiceRate(), mApp.getServiceChargeType());

				// 거래금액
				String strTotAmount = Utils.stringToAmount(szTmpApprAmt, 12);

				// 봉사료 금액
				String strServiceAmount = Utils.stringToAmount(String.valueOf(mTax.getServiceAmt()), 12);

				// vat
				String strVAT = Utils.stringToAmount(String.valueOf(mTax.getVAT()), 12);

				// 거래금액 중 공급가액 부분
				String strSupplyAmount = Utils.stringToAmount(String.valueOf(mTax.getSupplyAmt()), 12);

				// 거래금액 중 면세 부분
				String strTaxfreeAmount = Utils.stringToAmount(String.valueOf(mTax.getTaxfreeAmt()), 12);

				// The amount strings above come from Utils.stringToAmount with width 12, the same
				// width as the "000000000000" defaults that requestCardApprovalTelex falls back
				// to. The raw integer is stored too, for the 50,000 threshold check.
				bundle.putInt("inTotAmount", Integer.parseInt(szTmpApprAmt));
				bundle.putString("strTotAmount", strTotAmount);

				bundle.putString("strServiceAmount", strServiceAmount);
				bundle.putString("strVAT", strVAT);

				bundle.putString("strSupplyAmount", strSupplyAmount);
				bundle.putString("strTaxfreeAmount", strTaxfreeAmount);

				mTextView = (TextView) findViewById(R.id.edtInst);
				String szTmpInstallment = mTextView.getText().toString();
				// An empty installment field is sent as "00"; a one-digit entry is padded to two
				// digits later in requestCardApprovalTelex.
				if (szTmpInstallment.length() == 0) {
					szTmpInstallment = "00";
				}
				bundle.putString("strInstallment", szTmpInstallment);

				int length = 0;
				// The length is measured in EUC-KR bytes, the same measure AddInfoActivity uses,
				// so text accepted there also passes the 30-byte check here.
				if (szAddInfo.length() > 0) {
					try {
						length = szAddInfo.getBytes("EUC-KR").length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				// 확인
				if (length > 30) {
					new AlertDialog.Builder(this)
							.setTitle("KSCAT-A")
							.setMessage("부가정보는 공백포함 영문30자, 한글 15자까지 입력 가능합니다.")
							.setCancelable(false)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							})
							.show();
					return;
				} else {
					// Empty add-info is left out of the bundle, which makes
					// requestCardApprovalTelex write its all-space block instead.
					if (length > 0) {
						bundle.putString("addInfo", szAddInfo);
					}
				}

				// 전문 데이터를 만들어주자.
				byte[] Telegram = requestCardApprovalTelex(bundle);
				// The message bytes and their length go to PaymentIntentActivity, whose answer
				// arrives in onActivityResult under PAYMENT_CARD.
				mIntent = new Intent(this, PaymentIntentActivity.class);
				mIntent.putExtra("Telegram", Telegram);
				mIntent.putExtra("TelegramLength", Telegram.length);
				startActivityForResult(mIntent, PAYMENT_CARD);
			}
		}
		else
		{
			new AlertDialog.Builder(this)
					.setTitle("KSCAT-A")
					.setMessage("금액을 확인해주세요.")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					})
					.show();

			// Here mTextView still holds the amount field found at the start of the method.
			mTextView.requestFocus();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == PAYMENT_CARD) {
			if (resultCode == RESULT_CANCELED) {
				try {
					// On cancel, the payment screen's message and notice extras are joined with
					// newlines into one dialog. Missing notices become empty lines, and any
					// exception is only logged.
					String message1 = intent.getStringExtra("message1");
					String message2 = intent.getStringExtra("message2");
					String notice1 = intent.getStringExtra("notice1");
					String notice2 = intent.getStringExtra("notice2");
					String messageTmp;

					if (notice1 == null) notice1 = "";
					if (notice2 == null) notice2 = "";

					messageTmp = message1 + "\n" + message2 + "\n" + notice1 + "\n" + notice2;

					new AlertDialog.Builder(this)
							.setTitle("KSCAT-A")
							.setMessage(messageTmp)
							.setCancelable(false)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							})
							.show();
				} catch (Exception e) {
					Utils.LogWrapper.writeLog(this, TAG, Utils.getPrintStackTrace(e));
				}
			} else if (resultCode == RESULT_OK) {
				// Success needs an explicit result of 0. A missing extra defaults to 1 and counts
				// as not successful, which leaves the screen open.
				int iResult = intent.getIntExtra("result", 1);

				// 결제 성공.
				if (iResult == 0) {

					Toast.makeText(getApplicationContext(), "결제성공", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
			}
		}
		else if(requestCode == PAYMENT_ADDINFO) {
			if(resultCode == RESULT_OK) {
				String data = "";

				// The text from AddInfoActivity resumes the approval flow, reading the amount and
				// installment fields that are still on screen.
				data = intent.getStringExtra("addInfo");
				requestApproval(data);
			}
			else if(resultCode == RESULT_CANCELED) {
				// Cancelling add-info drops this approval attempt and only informs the user.
				new AlertDialog.Builder(this)
						.setTitle("KSCAT-A")
						.setMessage("거래를 취소하였습니다.")
						.setCancelable(false)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						})
						.show();
			}
		}
	}

	// ================================================================================================================
	public byte[] requestCardApprovalTelex(Bundle bundle) {
		// KSCAT-A 전문 제작
		byte[] databuf;
		// Fields are appended in a fixed order, and each Utils.insertBytes call inserts at the
		// current end (databuf.length). The order of these calls is therefore the message layout.
		byte[] tempBuffer;

		// A single-space reserved field, used again further down.
		byte[] reserved = " ".getBytes();

		databuf = new byte[2];
		databuf[0] = 0x49;            // STX(IC)-1
		databuf[1] = 0x43;            // STX(IC)-2

		// 전문 버전
		tempBuffer = new byte[2];
		tempBuffer[0] = 0x30;        //  '0'
		tempBuffer[1] = 0x31;        //  '1'
		databuf = Utils.insertBytes(databuf, databuf.length, tempBuffer);

		// 전문 구분
		tempBuffer = new byte[4];
		tempBuffer[0] = 0x30;        //  '0'
		tempBuffer[1] = 0x32;        //  '2'
		tempBuffer[2] = 0x30;        //  '0'
		tempBuffer[3] = 0x30;        //  '0'
		databuf = Utils.insertBytes(databuf, databuf.length, tempBuffer);

		// 전문 발생시 단말기 형태.
		tempBuffer = new byte[1];
		tempBuffer[0] = 0x4E;        //  'N'
		databuf = Utils.insertBytes(databuf, databuf.length, tempBuffer);

		// 결제 단말 구분
		databuf = Utils.insertBytes(databuf, databuf.length, mApp.getDptId().getBytes());

		// 예약 필드 ( 4 )
		databuf = Utils.insertBytes(databuf, databuf.length, "    ".getBytes());

		// 승인번호 필드. ( 12 )
		databuf = Utils.insertBytes(databuf, databuf.length, "            ".getBytes());

		// 예약 필드.
		databuf = Utils.insertBytes(databuf, databuf.length, reserved);

		// 이전 거래구분
		databuf = Utils.insertBytes(databuf, databuf.length, "                    ".getBytes());

		// 원거래 일자
		databuf = Utils.insertBytes(databuf, databuf.length, "                    ".getBytes());

		// 무카드 구분자
		databuf = Utils.insertBytes(databuf, databuf.length, "1".getBytes());

		// SW MODEL NAME
		databuf = Utils.insertBytes(databuf, databuf.length, mApp.getSwModelNo().getBytes());

		// Reader Model Name
		databuf = Utils.insertBytes(databuf, databuf.length, mApp.getReaderModelNo().getBytes());

		String szSlpPrint = "                                        ";
		// The slip-print option starts with PRT only when printing is enabled and a printer type
		// other than DEF_PRINT_NONE is set; otherwise it is all spaces.
		if (mApp.isPrintUse() && !mApp.getPrintType().equals(GarveLiaCode.DEF_PRINT_NONE))
			szSlpPrint = "PRT                                     ";

		// 무카드 추가 옵션
		databuf = Utils.insertBytes(databuf, databuf.length, szSlpPrint.getBytes());

		// 예비
		databuf = Utils.insertBytes(databuf, databuf.length, "                                     ".getBytes());

		// 무카드 업데이트 파일 이름
		databuf = Utils.insertBytes(databuf, databuf.length, GarveLiaCode.FS);

		// 할부 개월
		String szTmpInst = bundle.getString("strInstallment", "00");
		// Pads a one-digit installment to two characters, so "3" becomes "03"; longer values pass
		// unchanged.
		if(szTmpInst.length() == 1) {
			szTmpInst = "0" + szTmpInst;
		}
		databuf = Utils.insertBytes(databuf, databuf.length, szTmpInst.getBytes());

		// 거래금액
		databuf = Utils.insertBytes(databuf, databuf.length, bundle.getString("strTotAmount", "000000000000").getBytes());
		// 봉사료 금액
		databuf = Utils.insertBytes(databuf, databuf.length, bundle.getString("strServiceAmount", "000000000000").getBytes());
		// vat
		databuf = Utils.insertBytes(databuf, databuf.length, bundle.getString("strVAT", "000000000000").getBytes());
		// 공급가액
		databuf = Utils.insertBytes(databuf, databuf.length, bundle.getString("strSupplyAmount", "000000000000").getBytes());
		// 거래금액 중 면세 부분
		databuf = Utils.insertBytes(databuf, databuf.length, bundle.getString("strTaxfreeAmount", "000000000000").getBytes());

		// 국제 브랜드 서비스 코드
		databuf = Utils.insertBytes(databuf, databuf.length, "AA".getBytes());

		// 할인 금액
		databuf = Utils.insertBytes(databuf, databuf.length, "0000000000000000".getBytes());

		// 주민(사업자)번호
		databuf = Utils.insertBytes(databuf, databuf.length, "            ".getBytes());

		// 예약필드
		databuf = Utils.insertBytes(databuf, databuf.length, "      ".getBytes());

		// 부가정보
		String szAddInfo = bundle.getString("addInfo", "");
		// When the text is at most 30 bytes, as requestApproval ensures, both branches write 163
		// bytes. The add-info branch writes 13 + 2 spaces, the text padded to 30 bytes, then 118
		// spaces (13 + 2 + 30 + 118 = 163).
		if(szAddInfo.length() > 0) {
			databuf = Utils.insertBytes(databuf, databuf.length, "             ".getBytes());

			databuf = Utils.insertBytes(databuf, databuf.length, "  ".getBytes());		 // 부가정보 앞에 2byte 공백추가

			try {
				databuf = Utils.insertBytes(databuf, databuf.length, szAddInfo.getBytes("EUC-KR"));

				// Padding is counted in EUC-KR bytes. Two Hangul characters (4 bytes) get 26
				// spaces after them, and text already at 30 bytes gets none.
				int len = szAddInfo.getBytes("EUC-KR").length;

				szAddInfo = "";
				while (len < 30) {
					szAddInfo += " ";
					len++;
				}

				databuf = Utils.insertBytes(databuf, databuf.length, szAddInfo.getBytes());

				byte tailBytes[] = new byte[118];			// 부가정보 이후 남은 공백 처리..
				Arrays.fill(tailBytes, (byte) ' ');

				databuf = Utils.insertBytes(databuf, databuf.length, tailBytes);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else {
			byte addInfoNullBytes[] = new byte[163];	// 부가정보 없으면 전체 공백처리
			Arrays.fill(addInfoNullBytes, (byte) ' ');
			databuf = Utils.insertBytes(databuf, databuf.length, addInfoNullBytes);
		}

		// 거래금액 5만원 초과 여부에 따른 구분값
		if(bundle.getInt("inTotAmount") > 50000) {
			databuf = Utils.insertBytes(databuf, databuf.length, " ".getBytes());
		}
		else {
			databuf = Utils.insertBytes(databuf, databuf.length, "N".getBytes());
		}

		// The assembled fields pass through Utils.recreatePacketByApprovalFormat, and its result
		// is the message returned to requestApproval.
		databuf = Utils.recreatePacketByApprovalFormat(databuf);

		return databuf;
	}

}
