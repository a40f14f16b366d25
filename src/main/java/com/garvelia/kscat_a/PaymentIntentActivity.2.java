package com.garvelia.kscat_a;

import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.Utils;

public class PaymentIntentActivity extends AppCompatActivity  {

    int mReqTelLen; //전문길이

	/*
	 * CreateAppCardReqTelegram
	 */
	public void CreateAppCardReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		temp = "MS".getBytes(); // 전문구분

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 7, 2); // 단말기구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 9, 4); // 단말기번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 13, 1); // 거래일련번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 14, 10); // USIM모델번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 24, 4); // 요청기관코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 28, 12); // 단말기TID

		// 부가정보
		temp = Utils.insertBytes(temp, temp.length, "S".getBytes(), 0, 1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 61, 20); // 번호구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 81, 1); // 본인확인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 82, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 98, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 114, 40); // 통신사명

		// 37바이트 영역: 주문번호 + QR코드구분자 + QR고정가맹점코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, 21); // 주문번호
		temp = Utils.insertBytes(temp, temp.length, "=8911".getBytes(), 0, 5); // QR코드구분자
		temp = Utils.insertBytes(temp, temp.length, "           ".getBytes(), 0, 11); // QR고정가맹점코드

		// 고정할부정보
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS); //구분자
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 192, 2); // 카드유형
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 194, 12); // 업종정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 206, 12); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 218, 12); // 가맹점번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 230, 12); // 결제수단코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 242, 12); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 254, 2); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 256, 16); // 신용카드 유효/생년월일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 272, 12); // 결제금액
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 302, 6); // 세금
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 308, 13); // 승인번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 321, 2); // 할부개월
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 323, 30); // 가맹점명
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 353, 4); // 현금영수증 코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 원거래번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 377, 1); // 현금영수증 승인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 378, 1); // FILLER
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 379, 1); // 부가세면제구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 380, 1); // 입력방법코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 411, 60); // 전화번호

		// SI업무시
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1121,1); // SI적용여부,
		if(new String(reqTelegram, 1121 , 1).equals("S")) {
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1122,2); // EMV_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1124,16); // Serial
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1140,4); // CVM_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1144, mReqTelLen - 1146); // EMVDATA
		}

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateAppCardReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateAppCardReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * CreateTOSSReqTelegram
	 */
	public void CreateTOSSReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		temp = "MP".getBytes(); // 전문구분

		temp = Utils.insertBytes(temp, temp.length, "01".getBytes()); // 단말기구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 9, 4); // 단말기번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 13, 1); // 거래일련번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 14, 10); // USIM모델번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 24, 4); // 요청기관코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 28, 12); // 단말기TID

		// 부가정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 40, 1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 61, 20); // 번호구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 81, 1); // 본인확인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 82, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 98, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 114, 40); // 통신사명

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 154, 37);

		// 고정할부정보
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS); //구분자
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 192, 2); // 카드유형
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 194, 12); // 업종정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 206, 12); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 218, 12); // 가맹점번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 230, 12); // 결제수단코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 242, 12); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 254, 2); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 256, 16); // 신용카드 유효/생년월일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 272, 12); // 결재금액
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 302, 6); // 세금
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 308, 13); // 승인번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 321, 2); // 할부개월
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 323, 30); // 가맹점명
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 353, 4); // 현금영수증 코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 원거래번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 377, 1); // 현금영수증 승인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 378, 1); // FILLER
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 379, 1); // 부가세면제구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 380, 1); // 입력방법코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 411, 60); // 전화번호

		// 바코드 고정정보
		int barcodeDataLen = Integer.parseInt(new String(reqTelegram, 471, 4)); // 바코드길이
		barcodeDataLen = Math.max(0, Math.min(barcodeDataLen, reqTelegram.length - 475));
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 471, 4); // 바코드길이
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, barcodeDataLen); // 바코드데이터(길이가
		// 바뀔수 있음)

		// SI업무시
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1121,1); // SI적용여부,
		if(new String(reqTelegram, 1121 , 1).equals("S")) {
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1122,2); // EMV_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1124,16); // Serial
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1140,4); // CVM_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1144, mReqTelLen - 1146); // EMVDATA
		}

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateMIReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateMIReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * 카카오페이 결제
	 */
	public void CreateKAKAOReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		temp = "PC".getBytes(); // 전문구분

		temp = Utils.insertBytes(temp, temp.length, "11".getBytes()); // 단말기구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 9, 4); // 단말기번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 13, 1); // 거래일련번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 14, 10); // USIM모델번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 24, 4); // 요청기관코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 28, 12); // 단말기TID

		// 부가정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 40, 1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 61, 20); // 번호구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 81, 1); // 본인확인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 82, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 98, 16); // 본인확인전화번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 114, 40); // 통신사명

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, 37); // 카카오페이결제바코드


		// 고정할부정보
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS); //구분자
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 192, 2); // 카드유형
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 194, 12); // 업종정보
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 206, 12); // 사업자번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 218, 12); // 가맹점번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 230, 12); // 결제수단코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 242, 12); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 254, 2); // 거래구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 256, 16); // 신용카드 유효/생년월일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 272, 12); // 결재금액
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 302, 6); // 세금
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 308, 13); // 승인번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 321, 2); // 할부개월
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 323, 30); // 가맹점명
		temp = Utils.insertBytes(temp, temp.length, "KKOM".getBytes()); // 현금영수증 코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 원거래번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 377, 1); // 현금영수증 승인구분
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 378, 1); // FILLER
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 379, 1); // 부가세면제구분코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 380, 1); // 입력방법코드
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 411, 60); // 전화번호

		// SI업무시
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1121,1); // SI적용여부,
		if(new String(reqTelegram, 1121 , 1).equals("S")) {
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1122,2); // EMV_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1124,16); // Serial
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1140,4); // CVM_용량
			temp = Utils.insertBytes(temp, temp.length, reqTelegram, 1144, mReqTelLen - 1146); // EMVDATA
		}

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateKAKAOReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateKAKAOReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * CreateCPReqTelegram
	 */
	public void CreateCPReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		byte[] temp_tcode = "BE".getBytes(); // 전문구분

		if (new String(reqTelegram, 9, 4).equals("0420")) {
			System.arraycopy("BG".getBytes(), 0, temp_tcode, 0, 2); // 전문구분
		}
		temp = temp_tcode; 
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,14,10); // 단말기구분
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,24,4); // 요청기관코드
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,28,12); // 단말기TID
		
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,40,1); // 복합거래여부
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 154, 37);

		//구분자
		temp = Utils.insertBytes(temp, temp.length, GarveLiaCode.FS);
		//ISP 제외
		temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,2);
        //카드유형
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,197,9);
		//발급사코드
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,206,9);
		//매입사코드
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,221,9);
		//거래구분
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,233,9);
		//SI거래구분코드
        temp = Utils.insertBytes(temp,temp.length,"AA".getBytes());
		//카드번호
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,256,16);
		//결재금액
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,272,12);
		//부가세
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,302,6);
		//승인번호
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,308,13);
		//할부기간
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,321,2);
		//가맹점명
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,323,30);
		//언어코드
		if (new String(reqTelegram, 475, 2).equals("10") || new String(reqTelegram, 475, 2).equals("11")
				|| new String(reqTelegram, 475, 2).equals("12") || new String(reqTelegram, 475, 2).equals("13")
				|| new String(reqTelegram, 475, 2).equals("14") || new String(reqTelegram, 475, 2).equals("15")) {
			temp = Utils.insertBytes(temp, temp.length, "WXKR".getBytes());
		} else if (new String(reqTelegram, 475, 2).equals("25") || new String(reqTelegram, 475, 2).equals("26")
				|| new String(reqTelegram, 475, 2).equals("27") || new String(reqTelegram, 475, 2).equals("28")
				|| new String(reqTelegram, 475, 2).equals("29") || new String(reqTelegram, 475, 2).equals("30")) {
			temp = Utils.insertBytes(temp, temp.length, "AL  ".getBytes());
		}
		//페이핀번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,357,20);
		//현금영수증 미사용
        temp = Utils.insertBytes(temp, temp.length, "N".getBytes());
		//cvm
        temp = Utils.insertBytes(temp, temp.length, "S".getBytes());
		//EMV
        temp = Utils.insertBytes(temp, temp.length, " ".getBytes());
        temp = Utils.insertBytes(temp, temp.length, " ".getBytes());
        //EMV 비사용
		temp = Utils.insertBytes(temp, temp.length, "N".getBytes());
        //QR용
        temp = Utils.insertBytes(temp, temp.length, "N".getBytes());

		//페이핀번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,475,200);

        temp = Utils.recreatePacketByApprovalFormat(temp);
		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateCPReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateCPReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
	/*
	 * CreateAPReqTelegram
	 */
	public void CreateAPReqTelegram(byte[] reqTelegram, int size) {
		byte[] temp = null;
		byte[] tcode = "AP".getBytes(); // 전문구분

        if (new String(reqTelegram, 7, 2).equals("01")) {
            temp = Utils.insertBytes(tcode, tcode.length, "01".getBytes());
        }else if(new String(reqTelegram, 7, 2).equals("10")){
            temp = Utils.insertBytes(tcode, tcode.length, "10".getBytes());
        }else{
            temp = Utils.insertBytes(tcode, tcode.length, "01".getBytes());
        }

        temp = Utils.insertBytes(temp,temp.length,reqTelegram,9,4); // 단말기번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,13,1); // 거래일련번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,14,10); // 단말기구분

        temp = Utils.insertBytes(temp,temp.length,reqTelegram,24,4); // 요청기관코드
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,28,12); // 단말기TID
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,40,1); // 복합거래여부
        temp = Utils.insertBytes(temp, temp.length, reqTelegram, 41, 20); // 사업자번호
        temp = Utils.insertBytes(temp, temp.length, reqTelegram, 475, 50); // 부가정보

        temp = Utils.insertBytes(temp,temp.length,reqTelegram,194,12); // 업종정보
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,206,12); // 사업자번호
        temp = Utils.insertBytes(temp,temp.length,reqTelegram,218,12); // 가맹점번호
		
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,242,12); // 거래구분코드

		temp = Utils.insertBytes(temp, temp.length, "410".getBytes());
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,272,30);

		temp = Utils.insertBytes(temp,temp.length,reqTelegram,302,6);
		temp = Utils.insertBytes(temp, temp.length, "ZP".getBytes());
        temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,6);
		temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,50);

		temp = Utils.insertBytes(temp,temp.length,reqTelegram,321,2); // 할부개월
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,323,30); // 가맹점명
		temp = Utils.insertBytes(temp,temp.length,reqTelegram,353,4); // 현금영수증 코드

		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 357, 20); // 거래고유번호
		temp = Utils.insertBytes(temp, temp.length, reqTelegram, 381, 30); // 고객이메일
		temp = Utils.insertBytes(temp, temp.length, "                                                                                                    ".getBytes(),0,70);

		temp = Utils.recreatePacketByApprovalFormat(temp);

		Utils.clearMemory(reqTelegram, reqTelegram.length);
		System.arraycopy(temp, 0, reqTelegram, 0, temp.length);
		mReqTelLen = temp.length;
        Log.e("PaymentIntentActivity", "CreateAPReqTelegram Len : " + mReqTelLen);
		Log.e("PaymentIntentActivity", "CreateAPReqTelegram : \n" + Utils.HexDump.dumpHexString(temp));
	}
	
    @Override
    public void onStart() {
        super.onStart();

        Log.e("PaymentIntentActivity", "call onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("PaymentIntentActivity", "call onResume");
    }

}
