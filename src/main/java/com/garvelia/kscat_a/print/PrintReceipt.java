/*
 * Builds plain-text receipt strings for the reader's printer. A card or cash receipt is made of
 * sections in a fixed order: a font-reset escape, the stored header, a transaction-type header,
 * the detail block, the message and copy-label tail, and the stored footer. Header and footer
 * persist between receipts until SetHeader or SetFooter replace them. Dashed separators are 32
 * characters wide.
 */
package com.garvelia.kscat_a.print;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.sqlite.TransactionContract;

public class PrintReceipt {
	String mHeader;
	String mFooter;

	public PrintReceipt() {
		mHeader = "";
		mFooter = "";
	}

	/**
	 * @return 폰트 초기화 명령어 (ESC ! 0)
	 */
	public String fontinit() {
		StringBuffer sb = new StringBuffer();
		// The three ASCII bytes 1B 21 00 survive new String under any ASCII-compatible default
		// charset.
		byte escExc[] = { 0x1b,0x21,0x00};
		sb.append(new String(escExc));
		return sb.toString();
	}

	/**
	 * 영수증헤더(카드거래)
	 */
	public String makeCardHeaderReceipt(TransactionContract.TransactionData pData) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		// 카드거래 타입 표시 (신용승인/신용취소)
		if(pData.mTRTransactionCode.equals("IC") || pData.mTRTransactionCode.equals("MS")){
			if(pData.mTRTransferCode.equals("0210")){
				sb.append("[신용 승인]\n");
			}else if(pData.mTRTransferCode.equals("0430")){
				sb.append("[신용 승인 취소]\n");
            }
		}
		sb.append("--------------------------------\n").append("카드번호 : ").append(pData.mCardNo); 		// 카드번호
		sb.append("\n").append("카드명칭 : ").append(pData.mTRCardCategoryName);					// 카드명칭
		sb.append("\n").append("매입사명 : ").append(pData.mTRPurchaseCompanyName);     				// 매입사명
		sb.append("\n").append("가맹번호 : ").append(pData.mTRMerchantNumber);       					// 가맹번호
		sb.append("\n").append("--------------------------------").append("\n");

		return sb.toString();
	}

	/**
	 * 영수증헤더(현금거래)
	 */
	public String makeCashHeaderReceipt(TransactionContract.TransactionData pData) {
    	StringBuffer sb = new StringBuffer();
		// 현금거래 타입 표시 (승인/취소, 소득공제/지출증빙) 
		if ( pData.mTRTransactionCode.equals("HK")){	
			if(pData.mTRTransferCode.equals("0210")){
			    // The second character of mInstallment chooses the label: '0' gives 소득공제 and '1'
			    // gives 지출증빙. Any other value prints only the newline. mInstallment must be at
			    // least 2 characters long.
			    if(pData.mInstallment.substring(1, 2).equals("0")){
			    	sb.append("[현금영수증 승인 - 소득공제]");
                }else if(pData.mInstallment.substring(1, 2).equals("1")){
                	sb.append("[현금영수증 승인 - 지출증빙]");
                }
			    sb.append("\n");
			}else if(pData.mTRTransferCode.equals("0430")){				
				if(pData.mInstallment.substring(1, 2).equals("0")){
					sb.append("[현금영수증 취소 - 소득공제]");
                }else if(pData.mInstallment.substring(1, 2).equals("1")){
                	sb.append("[현금영수증 취소 - 지출증빙]");
                }
				sb.append("\n");
            }         	
        }
		sb.append("--------------------------------").append("\n").append("고객정보 : ");
		// Either of these two fixed customer numbers prints as 자진발급 instead of the number itself.
		if ( pData.mCashCustNo.equals("01000001234") || pData.mCashCustNo.equals("0100001234"))
			sb.append("자진발급");
		else	
			sb.append(pData.mCashCustNo);
		
		sb.append("\n").append("--------------------------------").append("\n");

		return sb.toString();
	}

	/**
	 * 상세내용
	 */
	public String makeDetailReceipt(TransactionContract.TransactionData pData) {

		StringBuffer sb = new StringBuffer();	    
		sb.append("단말번호 : ").append(Utils.mask(pData.mTRDeviceNumber.trim(),0,4,'*'));											// 단말번호
		sb.append("\n").append("승인일시 : ").append(pData.mTRTransferDate);							// 승인일시
		sb.append("\n").append("승인번호 : ").append(pData.mTRApprovalNumber);        				// 승인번호
		sb.append("\n").append("거래번호 : ").append(pData.mTRTransactionUniqueNumber);     								// 거래고유번호
		sb.append("\n").append("--------------------------------").append("\n")
		.append("승인금액 : ").append(Utils.formatCurrency(pData.mTotalAmt) + "원");     					// 승인금액
		sb.append("\n").append("부가세액 : ").append(Utils.formatCurrency(pData.mVAT) + "원");     						// 부가세액
		sb.append("\n").append("봉 사 료 : ").append(Utils.formatCurrency(pData.mServiceAmt) + "원");     					// 봉사료금액
		sb.append("\n").append("공급가액 : ").append(Utils.formatCurrency(pData.mSupplyAmt) + "원");     					// 공급가액
		sb.append("\n");
		// The balance line appears only when mTRBalance parses to more than zero. An empty or
		// non-numeric value throws NumberFormatException, which is not caught here.
		if(Integer.parseInt(pData.mTRBalance) > 0){
			sb.append("잔액 : ").append(Utils.formatCurrency(pData.mTRBalance) + "원");     					// 잔액
			sb.append("\n");
		}
		sb.append("--------------------------------").append("\n");						
		return sb.toString();
	}

	
	public String makeTailReceipt(TransactionContract.TransactionData pData, String pPrintType)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(pData.mTRMessage1);	// 승인메세지1
		sb.append("\n");
		sb.append(pData.mTRMessage2);	// 승인메세지2
		sb.append("\n");
		sb.append(pData.mNotice1);		// 광고1
		sb.append("\n");
		sb.append(pData.mNotice2);		// 광고2
		sb.append("\n");
		sb.append("--------------------------------").append("\n");
		// Only the customer and merchant types get a copy label. Any other type leaves the two
		// separators adjacent.
		if(pPrintType.equals(GarveLiaCode.DEF_PRINT_CUSTOMER)) sb.append("[고객용]").append("\n");	    			// 고객용
		if(pPrintType.equals(GarveLiaCode.DEF_PRINT_MERCHANT)) sb.append("[가맹점용]").append("\n");	    			// 가맹점용
		sb.append("--------------------------------").append("\n");
		return sb.toString();
	}

	/**
	 * Adds a newline even when the header is empty, so the receipt then starts with a blank line.
	 */
	public String makeAddHeaderReciept() {
		StringBuffer sb = new StringBuffer();
		sb.append(mHeader);
		sb.append("\n");
		return sb.toString();
	}
	public String makeAddFooterReciept() {
		StringBuffer sb = new StringBuffer();
		sb.append(mFooter);
    	// Three newlines follow the footer. The composing methods then add a fourth at the very
    	// end.
    	sb.append("\n").append("\n").append("\n");
		return sb.toString();
	}
	/**
	 * 영수증<1>
	 */
	public String makeCardReceipt(TransactionContract.TransactionData pData, String pPrintType) {
		// The card and cash receipts differ only in the section built after the stored header.
		StringBuffer sb = new StringBuffer();
		sb.append(fontinit());					// 폰트 설정	
		sb.append(makeAddHeaderReciept());		// 내부에 입력된 머릿글 추가
		sb.append(makeCardHeaderReceipt(pData));	// 카드거래시 헤더
		sb.append(makeDetailReceipt(pData));	// 상세내용
		sb.append(makeTailReceipt(pData, pPrintType)); 	// 메세지, 광고, 출력구분
		sb.append(makeAddFooterReciept());		// 내부에 입력된 하단글 추가
		sb.append("\n");

		return sb.toString();
	}

	/**
	 * 영수증<2>
	 */
	public String makeCashReceipt(TransactionContract.TransactionData pData, String pPrintType) {
		StringBuffer sb = new StringBuffer();
		sb.append(fontinit());					// 폰트 설정	
		sb.append(makeAddHeaderReciept());		// 내부에 입력된 머릿글 추가
		sb.append(makeCashHeaderReceipt(pData));// 현금거래시 헤더
		sb.append(makeDetailReceipt(pData));	// 상세내용
		sb.append(makeTailReceipt(pData, pPrintType)); 	// 메세지, 광고, 출력구분
		sb.append(makeAddFooterReciept());		// 내부에 입력된 하단글 추가
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * 내용[영수증꼬리글(Footer)]
	 * @param data 꼬리글
	 */
	public void SetFooter(String data) {
		mFooter = data;
	}
	
	/**
	 * 내용[영수증머릿글(Header)]
	 * @param data 머릿글
	 */
	public void SetHeader(String data) {
		mHeader = data;
	}
}
