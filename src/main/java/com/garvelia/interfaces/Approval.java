package com.garvelia.interfaces;

import com.garvelia.comm.SocketComm;
import com.garvelia.crypto.Common;
import com.garvelia.crypto.DES;
import com.garvelia.crypto.HIGHT;
import com.garvelia.crypto.RSA;
import com.garvelia.crypto.Seed;
import com.garvelia.util.Base64;
import com.garvelia.util.Log;
import com.garvelia.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sends payment telegrams to a host over SocketComm and runs the ACK/EOT handshake. If the
 * handshake fails after a response code of "O", it sends a net-cancel telegram on a fresh
 * connection and returns -100.
 */
public class Approval {
	
	private Log log;
	
	/**
	 * Socket 통신 함수.
	 * 
	 * @param socket
	 * @param requestData
	 * @param responseData
	 * @return ret 리턴이 0보다 작으면 실패.
	 */
	private static int sendAndReceive(SocketComm socket, byte[] requestData, byte[] responseData) {
		byte[] recvData;
		int ret;
	
		//send
		try {
			socket.send(requestData);
		} catch (Exception e) {
			return -4;
		}
			
		//recv
		try {
			recvData = socket.recv();
		} catch (Exception e) {
			return -5;
		}
		
		// responseData is cleared before the size check, so a reply larger than the buffer leaves
		// it all zero with -5. A recv exception returns earlier and leaves the buffer untouched.
		Arrays.fill(responseData, (byte) 0x00);
		
		if (responseData.length >= recvData.length) {
			System.arraycopy(recvData, 0, responseData, 0, recvData.length);
			ret = recvData.length;
		} else
			ret = -5;
		
		return ret;
	}
	
	/**
	 * Bit 0x01 selects unencrypted send, otherwise SEED/RSA framing is used. Bit 0x08, type 7
	 * (plain) or type 6 (encrypted) selects the variant that rejects short NAK replies.
	 */
	private int exchange(SocketComm socket, byte[] requestData, byte[] responseData, int telegramType, int option)
	{
		int ret;
		
		if ((option & 0x01) == 0x01) {
			//동기
			if ( telegramType == 7 || (option & 0x08) == 0x08) {
				//보안
				ret = sendAndReceiveChecked(socket, requestData, responseData);
			}
			else {
				//일반
				ret = sendAndReceive(socket, requestData, responseData);
			}
		}
		else {
			//비동기
			if (telegramType == 6 || (option & 0x08) == 0x08) {
				//보안
				ret = sendEncryptedChecked(socket, requestData, responseData);
			}
			else {
				//일반
				ret = sendEncrypted(socket, requestData, responseData);
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds a net-cancel telegram from the original request (in) and its response (out). It
	 * returns null when this type or class code has no cancel form, and callers turn that into -9.
	 * Every offset here assumes both arrays are long enough; a short array makes String or
	 * arraycopy throw IndexOutOfBoundsException.
	 */
	private byte[] buildRetryTelegram(int telegramType, byte[] in, byte[] out)
	{
		byte[] retryRequestData = null;
		
		if (telegramType == 1) {
			String class_code = new String(in, 1, 2); 
			
			if (class_code.equals("CA") || class_code.equals("FA")) {
				// 신용승인 or IC 변환
				
				int tel_length, msg_length;
				
				// length of header & store data
				tel_length = Util.findValue(in, 0, (byte)0x1c) + 39;
					
				// length of response msg
				msg_length = tel_length + 42;
				// 42 is the sum of the appended fields: 8+6+20+4+2+2. The card number and the
				// offsets +90 and +94 are read from in after the copied head, so in needs at least
				// tel_length+96 bytes.
				retryRequestData = new byte[msg_length];
				
				// store data as copying is finished
				int pos = tel_length;
				
				// copy request telegram
				System.arraycopy(in, 0, retryRequestData, 0, pos);
				
				// copy trans seq(struct.pos.8)
				System.arraycopy(out, 70, retryRequestData, pos, 8);
				pos += 8;
				
				// copy requested date(struct.pos.6)
				System.arraycopy(out, 28, retryRequestData, pos, 6);			
				pos += 6;
				
				// 카드번호(struct.pos.20)
				System.arraycopy(in, tel_length, retryRequestData, pos, 20);			
				pos += 20;
				
				// copy property code(struct.pos.4)
				System.arraycopy(in, tel_length + 90, retryRequestData, pos, 4);
				pos += 4;
			
				// copy reject_msg(struct.pos.2)
				System.arraycopy("  ".getBytes(), 0, retryRequestData, pos, 2);
				pos += 2;
				
				//copy filler(struct.pos.2)
				System.arraycopy(in, tel_length + 94, retryRequestData, pos, 2);
				
				// class code
				System.arraycopy("CC".getBytes(), 0, retryRequestData, 1, 2);
			
			} else if (class_code.equals ("DA")) {
				// 현금영수증 취소
				
				int tel_length, msg_length;
				
				// 전문 길이 구하기
				tel_length = Util.findValue(in, 0, (byte)0x1c) + 37;
				
				// 취소 응답 길이
				msg_length = tel_length + 46;
				// 46 is the sum of the appended fields: 12+6+28. "DB" overwrites the copied class
				// code at bytes 1..2.
				retryRequestData = new byte[msg_length];
				
				// 저장위치
				int pos = tel_length;
				
				// 취소 요청 전문
				System.arraycopy(in, 0, retryRequestData, 0, pos);
				
				//거래고유번호
				System.arraycopy(out, 70, retryRequestData, pos, 12);	
				pos += 12;
				
				// 요청일자
				System.arraycopy(out, 28, retryRequestData, pos, 6);			
				pos += 6;
				
				// 발행자 번호(struct.pos.28)
				System.arraycopy(in, tel_length, retryRequestData, pos, 28);		
				
				/* class code */
				System.arraycopy("DB".getBytes(), 0, retryRequestData, 1, 2);
				
			} else if (class_code.equals("bq")) {
				// 현금영수증
				
				int pos = 0;
				// The fields fill 104+9+12+6+138+2+2 = 273 bytes of the 274, so the last byte
				// stays 0x00. The response offsets are 71, 147 and 28, and the request date is
				// read at 248.
				int msg_length = 274;
				
				// net cancel message
				retryRequestData = new byte[msg_length];
				
				// 거래요청 전문 copy
				System.arraycopy(in, pos,  retryRequestData, pos, 104);
				pos += 104;
				
				// 원거래고유번호 copy
				System.arraycopy(out, 125 - 54, retryRequestData, pos, 9);
				pos += 9;
				
				// 승인번호 copy
				System.arraycopy(out, 198 - 51, retryRequestData, pos, 12);
				pos += 12;
				
				// 승인일자 copy
				System.arraycopy(out, 57 - 29, retryRequestData, pos, 6);
				pos += 6;
				
				// 거래요청 전문 copy
				System.arraycopy(in, 104, retryRequestData, pos, 138);
				pos += 138;
				
				// 현금영수증 식별자 copy(취소)
				System.arraycopy("01".getBytes(), 0, retryRequestData, pos, 2);
				pos += 2;
				
				// 원거래일자 copy
				System.arraycopy(in, 253 - 5, retryRequestData, pos, 2);
				
				// 전문구분
				System.arraycopy("bs".getBytes(), 0, retryRequestData, 1, 2);
			}
			else {
				retryRequestData = buildOverrideTelegram(telegramType, in, out);
			}
			
		} else if (telegramType == 2 || telegramType == 3)	{
			// Types 2 and 3 begin with a 4-digit length prefix, so the class code sits at 5..6
			// instead of 1..2.
			String class_code = new String(in, 5, 2); 
			
			if (class_code.equals("NA") || class_code.equals("NE")) {
				int tel_length, msg_length;
				
				// 전문 앞부분 길이
				tel_length = 108;
				
				// 취소 요청 길이
				msg_length = in.length - 54;
				// The head is 108 bytes, followed by 8+6+20+4+2 = 40 bytes of fields, which puts
				// pos at 148. Then in[202..] is appended. The total is 148 + in.length - 202 =
				// in.length - 54; for example, a 300-byte request gives 246, written into the
				// prefix as "0246". in must have at least 202 bytes.
				retryRequestData = new byte[msg_length];
				
				// 저장위치
				int pos = tel_length;
				
				// 취소 요청 전문
				System.arraycopy(in, 0, retryRequestData, 0, pos);
				
				//거래고유번호
				System.arraycopy(out, 74, retryRequestData, pos, 8);		
				pos += 8;
				
				// 승인일자
				System.arraycopy(out, 32, retryRequestData, pos, 6);			
				pos += 6;
				
				// 발행자번호
				System.arraycopy(in, 108, retryRequestData, pos, 20);
				pos += 20;
				
				System.arraycopy(in, 198, retryRequestData, pos, 4);
				pos += 4;
				
				System.arraycopy("  ".getBytes(), 0, retryRequestData, pos, 2);
				pos += 2;
	
				// 나머지 요청 전문
				System.arraycopy(in, 202, retryRequestData, pos, (in.length - 202));
				
				// 전문 길이 설정
				System.arraycopy((String.format("%04d", msg_length)).getBytes(), 0, retryRequestData, 0, 4);
				
				// 전문구분
				System.arraycopy("NC".getBytes(), 0, retryRequestData, 5, 2);
				
			} else if (class_code.equals("bq")) {
				// 현금영수증
				int pos = 0;
				// 108+9+12+6+138+2+2 = 277 exactly. The dates are read from out at 32 and from in
				// at 252.
				int msg_length = 277;
				
				// net cancel message
				retryRequestData = new byte[msg_length];
				
				// 거래요청 전문 copy
				System.arraycopy(in, pos,  retryRequestData, pos, 108);
				pos += 108;
				
				// 원거래고유번호 copy
				System.arraycopy(out, 75, retryRequestData, pos, 9);
				pos += 9;
				
				// 승인번호 copy
				System.arraycopy(out, 151, retryRequestData, pos, 12);
				pos += 12;
				
				// 승인일자 copy
				System.arraycopy(out, 56 - 24, retryRequestData, pos, 6);
				pos += 6;
				
				// 거래요청 전문 copy
				System.arraycopy(in, 108, retryRequestData, pos, 138);
				pos += 138;
				
				// 현금영수증 식별자 copy(취소)
				System.arraycopy("01".getBytes(), 0, retryRequestData, pos, 2);
				pos += 2;
				
				// 원거래일자 copy
				System.arraycopy(in, 253 - 1, retryRequestData, pos, 2);
				
				// 전문구분
				System.arraycopy("bs".getBytes(), 0, retryRequestData, 5, 2);
			}
			else {
				retryRequestData = buildOverrideTelegram(telegramType, in, out);
			}
		} else if (telegramType == 4) {
			int pos = 0;
			String class_code = new String(in, 5, 2); 
			String reqtype 	  = new String(in, 72, 2);
			String ori_class_code = "";
			
			// These pairs map each original class code to its cancel code. "BI" maps only when the
			// request type at 72..73 is two spaces. Anything unmapped leaves ori_class_code empty,
			// and the method returns null.
			if (class_code.equals("JA") || class_code.equals("JY")) {
				ori_class_code = "JC";
			}
			else if (class_code.equals("JG")) {
				ori_class_code = "JI";
			}
			else if (class_code.equals("JM")) {
				ori_class_code = "JO";
			}
			else if (class_code.equals("HA")) {
				ori_class_code = "HC";
			}
			else if (class_code.equals("BA")) {
				ori_class_code = "BC";
			}
			else if (class_code.equals("QA")) {
				ori_class_code = "QC";
			}
			else if (class_code.equals("BE")) {
				ori_class_code = "BG";
			}
			else if (class_code.equals("QE")) {
				ori_class_code = "QG";
			}
			else if (class_code.equals("BK")) {
				ori_class_code = "BM";
			}
			else if (class_code.equals("QK")) {
				ori_class_code = "QM";
			}
			else if (class_code.equals("BI") && reqtype.equals("  ")) {
				//거래구분 코드가 공백일 때
				ori_class_code = "BG";
			}
			
			//재귀거래에 대한 원클래스코드가 존재할 경우
			if (!ori_class_code.equals("")) {
				// 거래요청 전문 복사
				retryRequestData = new byte[in.length];
				
				// This is read from the original request, which must hold at least 195 bytes.
				String check_card_num = new String(in, 191, 4);
				
				// 거래요청 전문 copy
				System.arraycopy(in, pos,  retryRequestData, pos, in.length);
				
				// 거래구분 copy
				System.arraycopy(ori_class_code.getBytes(), 0, retryRequestData, 5, 2);
				
				// 거래일자 copy
				System.arraycopy(out, 79, retryRequestData, pos + 128, 12);
				// pos is advanced after each copy, so the date lands at 128..139 and the approval
				// number from out[34..39] lands at 140..145.
				pos += 12;
				
				// 승인번호 copy
				System.arraycopy(out, 71 - 37, retryRequestData, pos + 128,  6);
				pos += 6;
				
				// 특정 결제시 카드번호 값을 특정 값으로 변경
				if (ori_class_code.equals("BG") && check_card_num.equals("KKOM")) {
					retryRequestData[33] = 'T';
				}
			}
		} else if (telegramType == 5) {
			String class_code 	= new String(in, 5, 2); 
			String req_type 	= new String(in, 7, 2);
			String order_num 	= new String(in, 9, 4);
			// Reading this field requires a type 5 request of at least 339 bytes.
			String ruby_pid 	= new String(in, 335, 4);
			String ck_card_pid 	= new String(in, 198, 2);
			String ori_resp_code = "";
			
			// No cancel is built when the message type is not "0200", for 0200/11 with KKOM or
			// LPAY, or for 0200/10 with "ZP". In every other case the copy becomes a "0460"
			// message.
			if (((order_num.equals("0200") && req_type.equals("11") && 
					(ruby_pid.equals("KKOM") || ruby_pid.equals("LPAY"))) ||
				(order_num.equals("0200") && req_type.equals("10") && 
					ck_card_pid.equals("ZP"))) || order_num.equals("0200") == false) {
				//재귀거래 하지 않음
				ori_resp_code = "";
			}
			else {
				//재귀거래 전문 코드(0460)
				ori_resp_code = "0460";
			}
			
			//재귀거래 전문 코드가 존재할 경우
			if (!ori_resp_code.equals("")) {
				// 거래요청 전문 복사
				retryRequestData = new byte[in.length];
				
				// 거래요청 전문 copy
				System.arraycopy(in, 0,  retryRequestData, 0, in.length);
				
				if (class_code.equals("AP") && req_type.equals("01")) {
					//재귀거래 전문 코드 copy
					System.arraycopy(ori_resp_code.getBytes(), 0, retryRequestData, 9, 4);
					
					// 카드번호 copy
					System.arraycopy(out, 123, retryRequestData, 41, 20);
					
					// 유효기간 copy
					System.arraycopy(out, 93, retryRequestData, 162, 30);
					
					// 승인번호 copy
					System.arraycopy(out, 49, retryRequestData, 192, 6);
				}
				else {
					//재귀거래 전문 코드 copy
					System.arraycopy(ori_resp_code.getBytes(), 0, retryRequestData, 9, 4);
					
					// 승인번호 copy
					System.arraycopy(out, 94, retryRequestData, 272, 12);					
					
					// 원거래일자 copy
					System.arraycopy(out, 49, retryRequestData, 284, 6);
					
					// For LPAY PC/02, 154..190 is blanked with spaces (37 bytes), then 30 bytes
					// from out[336] are written. Bytes 184..190 stay spaces.
					if (ruby_pid.equals("KKOM") && class_code.equals("PC") && req_type.equals("02")) {
						//결제시 특정 위치 값을 특정 값으로 변경
						retryRequestData[40] = 'T';
					}
					else if (ruby_pid.equals("LPAY") && class_code.equals("PC") && req_type.equals("02")) {
						//카드번호 값 공백 처리 함.
						Arrays.fill(retryRequestData, 154, 191, (byte) 0x20);
						//응답전문의 카드번호 주입.
						System.arraycopy(out, 336, retryRequestData, 154, 30);
					}
				}
			}
		} else if (telegramType == 10) {
			// Type 10 builds a cancel only when byte 12 is '1' and byte 13 is '=' or '>'. Byte 13
			// is then set to 'R'. In requestDiff these offsets apply to the decoded binary, not
			// the hex text.
			String sign_pad_type 	= new String(in, 12, 1);
			String qr_pay_authnum 	= new String(in, 13, 1);
			String ori_class_code = "";
			
			if (sign_pad_type.equals("1")) {
				if (qr_pay_authnum.equals("=") || qr_pay_authnum.equals(">")) {
					ori_class_code = "R";
				}
			}
			
			//재귀거래에 대한 원클래스코드가 존재할 경우
			if (!ori_class_code.equals("")) {
				// 거래요청 전문 복사
				retryRequestData = new byte[in.length];
				
				// 거래요청 전문 copy
				System.arraycopy(in, 0,  retryRequestData, 0, in.length);
				
				System.arraycopy(ori_class_code.getBytes(), 0, retryRequestData, 13, 1);
				
				// The class code at 11..12 includes byte 12, so "B1" implies the '1' already
				// tested above.
				String class_code = new String(in, 11, 2);
				if (class_code.equals("B1")) {
					System.arraycopy("$$".getBytes(), 0, retryRequestData, 1, 2);
				}
			}
		}
		
		return retryRequestData;
	}


	/**
	 * Frame layout: 6-digit decimal length of the key part, then 0x32, then the RSA-encrypted key,
	 * then a 6-digit length of the SEED data, then the SEED data. For a 128-byte RSA output the
	 * first field is "000129".
	 */
	private static byte[] encryptFrame(byte[] telegramData, byte[] symmKey) {
		byte[] encryptedSymmKey;
		byte[] plainData;
		byte[] encryptedData;
		int encryptedDataByteLength;
		byte[] requestData;
		byte[] requestDataByte;
		ByteBuffer buf;
		

		//RSA 암호화
		encryptedSymmKey = RSA.encrypt(symmKey);
		
		//protocol 구분값(1byte) + 전문
		plainData = new byte[telegramData.length + 1];
		// The protocol byte is also put in front of the plaintext, so it travels inside the SEED
		// ciphertext as well as in clear.
		plainData[0] = (byte) 0x32;
		System.arraycopy(telegramData, 0, plainData, 1, telegramData.length);
		
		encryptedData = Seed.SeedEncryptCBC(plainData, symmKey);
		Arrays.fill(plainData, (byte) 0x00);
		
		//키 길이 6byte + 구분값 + 암호화 키 + 데이터 길이 6byte + 암호화 데이터
		encryptedDataByteLength = encryptedData.length;
		// The whole frame must fit in 8192 bytes; ByteBuffer.put throws BufferOverflowException
		// beyond that.
		buf = ByteBuffer.allocateDirect(8*1024);
		
		buf.put(String.format("%06d", encryptedSymmKey.length + 1).getBytes());
		buf.put((byte) 0x32);
		buf.put(encryptedSymmKey);
		buf.put(String.format("%06d", encryptedDataByteLength).getBytes());
		buf.put(encryptedData);
		requestDataByte = Util.getBytes(buf); 
		((Buffer) buf).clear();
		requestData = requestDataByte;

		return requestData;
	}
	
	/**
	 * Socket 통신 함수. NAK 응답을 확인한다.
	 * 
	 * @param socket
	 * @param requestData
	 * @param responseData
	 * @return ret 리턴이 0보다 작으면 실패.
	 */
	private static int sendAndReceiveChecked(SocketComm socket, byte[] requestData, byte[] responseData) {
		byte[] recvData;
		int ret;
		
		//send
		try {
			socket.send(requestData);
		} catch (Exception e) {
			return -4;
		}
			
		//recv
		try {
			recvData = socket.recv();
		} catch (Exception e) {
			return -5;
		}
		
		Arrays.fill(responseData, (byte) 0x00);
		
		//짧은 응답은 NAK 여부 확인
		if (recvData.length <= 0x06) {
			// Replies of 6 bytes or fewer are never treated as data. "NAK" text or 0x15 gives -11,
			// and anything else short gives -5.
			if (recvData.length == 0x03 && recvData[0] == 'N' && recvData[1] == 'A' && recvData[2] == 'K') {
				//NAK(0x4E 0x41 0x4B)
				return -11;
			}
			else if (recvData.length == 0x01 && recvData[0] == 0x15) {
				//NAK(0x15)
				return -11;
			}
			else {
				return -5;
			}
		}
		
		if (responseData.length >= recvData.length) {
			System.arraycopy(recvData, 0, responseData, 0, recvData.length);
			ret = recvData.length;
		} else
			ret = -5;
		
		return ret;
	}
	
	/**
	 * Fallback for type 1 class codes not handled above, and for types 2 and 3. It applies only
	 * when the response code byte is "O". pos skips the 4-byte prefix for types 2 and 3, and pos+1
	 * is the class code offset.
	 */
	private static byte[] buildOverrideTelegram(int telegramType, byte[] in, byte[] out)
	{
		byte[] retryRequestData = null; 
		int pos;
		
		if (telegramType == 2 || telegramType == 3) {
			pos = 4; 
		}
		else {
			pos = 0;
		}
		
		// For type 1 this is out[27], and for types 2 and 3 it is out[31], matching the offsets
		// request() checks.
		String responseCode = new String(out, pos + 27, 1);

		if (responseCode.equals("O")) {
			// 재 요청가능전문이면.
			String class_code = ""; 
			pos = pos + 1; // 1 skip type
			class_code = new String(in, pos, 2); 
			String ori_class_code = "";
			
			if (class_code.equals("ba")) {
				ori_class_code = "bc";
			}
			else if (class_code.equals("bi")) {
				ori_class_code = "bk";
			}
			else if (class_code.equals("bg")) {
				ori_class_code = "bm";
			}
			else if (class_code.equals("la")) {
				ori_class_code = "lc";
			}
			else if (class_code.equals("li")) {
				ori_class_code = "lk";
			}
			else if (class_code.equals("MA")) {
				ori_class_code = "MC";
			}
			else if (class_code.equals("pa")) {
				ori_class_code = "pc";
			}
			else if (class_code.equals("ya")) {
				ori_class_code = "yc";
			}
			else if (class_code.equals("YA")) {
				ori_class_code = "YC";
			}
			else if (class_code.equals("ha")) {
				ori_class_code = "hc";
			}
			else if (class_code.equals("gg")) {
				ori_class_code = "go";
			}
			else if (class_code.equals("gw")) {
				ori_class_code = "gy";
			}
			else if (class_code.equals("po")) {
				ori_class_code = "pq";
			}
			else if (class_code.equals("pu")) {
				ori_class_code = "pw";
			}
			else if (class_code.equals("pg")) {
				ori_class_code = "pi";
			}
			// class_code 처리끝
			if(!ori_class_code.equals("")) {
				
				int tel_length;
				
				// 구분자(0x1c) 위치
				tel_length =  Util.findValue(in, 0, (byte)0x1c);
			
				// The transaction number and date are written relative to the 0x1c separator, at
				// +12..+23 and +24..+29.
				retryRequestData = new byte[in.length];
				
				// 거래요청 전문 copy
				System.arraycopy(in, 0, retryRequestData, 0, in.length);
				
				// 원거래 전문 구분 copy
				System.arraycopy(ori_class_code.getBytes(), 0, retryRequestData, pos, 2);
				
				// 거래고유번호 copy
				System.arraycopy(out, 70, retryRequestData, tel_length + 12, 12);
				
				// 신용승인시 요청일자 copy
				System.arraycopy(out, 28, retryRequestData, tel_length + 24, 6);
				
				// 원거래 전문 구분 copy
				System.arraycopy(ori_class_code.getBytes(), 0, retryRequestData, pos, 2);	
			}
		}

		return retryRequestData;
	}
	
	/**
	 * The reply must be a 6-digit decimal length followed by exactly that many ciphertext bytes.
	 * Any mismatch returns null, which callers report as -6.
	 */
	private static byte[] decryptFrame(byte[] telegramData, byte[] symmKey) {

		byte[] dataLengthByte = new byte[6];
		int  dataLength;
		
		System.arraycopy(telegramData, 0, dataLengthByte, 0, 6);
		// A non-digit prefix makes parseInt throw NumberFormatException, which is not caught here.
		dataLength = Integer.parseInt(new String(dataLengthByte, 0, dataLengthByte.length));
		
		byte[] responseData = null;
		byte[] encryptResponseData;
				
		if(dataLength == telegramData.length - 6) {
			
			//복호화
			encryptResponseData = new byte[(telegramData.length - 6)];
			System.arraycopy(telegramData, 6, encryptResponseData, 0, encryptResponseData.length);	
			responseData = Seed.SeedDecryptCBC(encryptResponseData, symmKey);
		}

		return responseData;
	}

	/**
	 * 암호화 통신 구간 중 데이타를 encrypt 하여
	 * 전송하고 데이타를 수신 decrypt 하는 함수.
	 * 
	 * @param socket
	 * @param telegramData
	 * @param responseData
	 * @return ret 리턴이 0보다 작으면 실패.
	 */
	private int sendEncrypted(SocketComm socket, byte[] telegramData, byte[] responseData) {
		byte[] symmKey;
		
		/* rsa 암호화 및 seed 암호화 */
		symmKey = Util.getRandomBytes(16);
		
		byte[] requestData;
		int ret = 0;
			
		requestData = encryptFrame(telegramData, symmKey);
		
		//rsa 암호화, seed 암호화 호출 오류 시
		if(requestData == null) {
			return -2;
		}
		
		//전송 및 수신
		ret = sendAndReceive(socket, requestData, responseData);
		
		Arrays.fill(requestData, (byte) 0x00);
		
		//통신 오류 시
		if (ret < 0) {
			return ret;
		}
		
		// 전송,수신
		byte[] recvData = new byte[ret];
		// Until it is overwritten below, responseData holds the encrypted reply. The return value
		// is the plaintext length, or -2, a send/receive error, or -6.
		System.arraycopy(responseData, 0, recvData, 0, ret);
	
		/* 응답데이터 복호화 */
		recvData = decryptFrame(recvData, symmKey);

		// 데이타 복호화 오류 발생시
		if (recvData == null) {
			return -6;
		}
		
		Arrays.fill(symmKey, (byte) 0x00);
		Arrays.fill(responseData, (byte) 0x00);
		
		System.arraycopy(recvData, 0, responseData, 0, recvData.length);
		ret = recvData.length;
		
		return ret;
	}
	
	/**
	 * Same as sendEncrypted, but the raw reply is checked for NAK before decryption.
	 */
	private int sendEncryptedChecked(SocketComm socket, byte[] telegramData, byte[] responseData) {
		byte[] symmKey;
		
		/* rsa 암호화 및 seed 암호화 */
		symmKey = Util.getRandomBytes(16);
		
		byte[] requestData;
		int ret = 0;
			
		requestData = encryptFrame(telegramData, symmKey);
		
		//rsa 암호화, seed 암호화 호출 오류 시
		if(requestData == null) {
			return  -2;
		}
		 
		//전송 및 수신
		ret = sendAndReceive(socket, requestData, responseData);
		
		Arrays.fill(requestData, (byte) 0x00);
		
		//통신 오류 시
		if (ret < 0) {
			return ret;
		}
		
		//짧은 응답은 NAK 여부 확인
		if (ret <= 0x06) {
			// The same short-reply rule as sendAndReceiveChecked, applied to the raw encrypted
			// reply.
			if (ret == 0x03 && responseData[0] == 'N' && responseData[1] == 'A' && responseData[2] == 'K') {
				//NAK(0x4E 0x41 0x4B)
				return -11;
			}
			else if (ret == 0x01 && responseData[0] == 0x15) {
				//NAK(0x15)
				return -11;
			}
			else {
				return -5;
			}
		}
		
		// 전송,수신
		byte[] recvData = new byte[ret];
		System.arraycopy(responseData, 0, recvData, 0, ret);
	
		/* 응답데이터 복호화 */
		recvData = decryptFrame(recvData, symmKey);

		// 데이타 복호화 오류 발생시
		if (recvData == null) {
			return -6;
		}
		
		Arrays.fill(symmKey, (byte) 0x00);
		Arrays.fill(responseData, (byte) 0x00);
		
		System.arraycopy(recvData, 0, responseData, 0, recvData.length);
		ret = recvData.length;
		
		return ret;
	}
	
	/**
	 * PIN 블럭(PIN 블럭 XOR PAN 블럭)을 만들어 DES로 암호화한다.
	 * 
	 * @param pan
	 * @param pinData
	 * @return retval - 데이터 hex string type.
	 */
	public String encryptPIN(String pan, String pinData)
	{
		// Returns null for a null argument, a PAN shorter than 12 characters or an empty PIN.
		// Otherwise it returns the hex form of the 8-byte DES result.
		byte[] retval;
		
		if (pan == null) {
			return null;
		}

		if (pinData == null) {
			return null;
		}

		if (pan.length() < 12) {
			return null;
		}

		if (pinData.length() <= 0) {
			return null;
		}

		//make pin block.
		String panBlock = "0000" + pan.substring(pan.length() - 13); // 4zero + PAN 뒤 13자리
		if (pinData.length() < 14) {
			
			// Example: PIN "1234" becomes "041234" and is then padded with F to 16 characters,
			// giving "041234FFFFFFFFFF".
			pinData = String.format("%02d", pinData.length()) + pinData;
			//capacity.
			int pinpadcount = 16 - pinData.length();
			for (int i = 0; i < pinpadcount; i++) {
				pinData = pinData + "F";
			}
			
		} else {
			// PINs of 14 or more characters are cut to their first 14, behind the fixed length
			// "14".
			pinData = ("14" + pinData).substring(0, 16);
		}

		byte[] newpinData = Util.hexStringToBytes(pinData);
		byte[] newpan = Util.hexStringToBytes(panBlock);

		//PIN Block
		for (int i = 0; i < 8; i++) {
			// Only the first 8 bytes of each block take part in the XOR.
			newpinData[i] = (byte) (newpinData[i] ^ newpan[i]);
		}
		
		byte[] key_enc = null;
		try {
			key_enc = DES.decrypt(DES.getKey(83), DES.getKey(0), Common.BlockMode.ECB, Common.Padding.NONE);
		} catch (Exception e) {
		}
		
		try {	
			// ECB with no padding on 8 bytes yields 8 bytes, which is 16 hex characters.
			retval = DES.encrypt(newpinData, key_enc, Common.BlockMode.ECB, Common.Padding.NONE);
		} catch (Exception e) {
			retval = null;
		}
		
		return Util.bytesToHexString(retval);
	}
	
	/*
	 * 암호화된 카드번호를 복호화한 뒤 encryptPIN과 같은 방식으로 PIN 블럭을 암호화한다.
	 */	
	public String encryptPIN2(String cardNo, String pinData, String encCardNo)
	{
		byte[] retval;
		
		if (cardNo == null)
			return "ERROR:Parameter Null";
		
		if (pinData == null)
			return "ERROR:Parameter Null";
		
		if (encCardNo == null)
			return "ERROR:Parameter Null";
		
		if (cardNo.length() <= 0)
		{
			return "ERROR:Parameter Error!";
		}

		// The hex card data must decode to a multiple of 8 bytes for HIGHT CBC. For example, 32
		// hex characters (16 bytes) pass and 24 hex characters (12 bytes) fail.
		if (cardNo.length() / 2 % 8 != 0)
		{
			return "ERROR:Parameter Error!";
		}
		
		if (pinData.length() <= 0)
			return "ERROR:Parameter Error!";
		
		if (encCardNo.length() <= 0)
			return "ERROR:Parameter Error!";
		
		// 256 hex characters is a 128-byte RSA ciphertext. Its RSA decryption is used as the HIGHT
		// key, with a zero IV.
		if (encCardNo.length() != 256)
			return "ERROR:Parameter Error!";
		
		//카드번호 복호화
		byte[] cipher = Util.hexStringToBytes(encCardNo);
		byte[] pBinData = Util.hexStringToBytes(cardNo);
		byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0 };
		
		byte[] cardData = HIGHT.HIGHT_CBC_Decrypt(RSA.decrypt(cipher), iv, pBinData, 0, pBinData.length);
		
		Arrays.fill(cipher, (byte) 0x00);
		Arrays.fill(pBinData, (byte) 0x00);
		
		if(cardData != null){/*복호화 결과가 null이 아닐 때 실행*/
			
			String pan =  new String(cardData, 0, cardData.length);
			
			//make pin block.
			String panBlock = "0000" + pan.substring(pan.length() - 13); // 4zero + PAN 뒤 13자리
			
			if (pinData.length() < 14) {
				
				pinData = String.format("%02d", pinData.length()) + pinData;
				
				//capacity.
				int pinpadcount = 16 - pinData.length();
				for (int i = 0; i < pinpadcount; i++) {
					pinData = pinData + "F";
				}
				
			} else {
				pinData = ("14" + pinData).substring(0, 16);
			}
	
			byte[] newpinData = Util.hexStringToBytes(pinData);
			byte[] newpan = Util.hexStringToBytes(panBlock);
	
			// PIN Block
			for (int i = 0; i < 8; i++) {
				newpinData[i] = (byte) (newpinData[i] ^ newpan[i]);
			}
			
			Arrays.fill(newpan, (byte) 0x00);
				
			byte[] key_enc = null;
			try {
				key_enc = DES.decrypt(DES.getKey(83), DES.getKey(0), Common.BlockMode.ECB, Common.Padding.NONE);
			} catch (Exception e) {
			}
			
			try {	
				retval = DES.encrypt(newpinData, key_enc, Common.BlockMode.ECB, Common.Padding.NONE);
			} catch (Exception e) {
				retval = null;
			}
			
			return Util.bytesToHexString(retval);
		
		
		}else{
		
			return "ERROR:Crypt Error!";
			
		}
		
	}

	/**
	 * 
	 * @param signBytes
	 *            1086 length's byte data.
	 * @return "LOTE" + base64(DES 암호화된 서명 데이터 1024byte)
	 */
	public String encryptSign(byte[] signBytes) {
		int pos = 0;
		String rtnVal;
		byte[] rtnData;
		
		if (signBytes == null) {
			return null;
		}
		// Only the 1024 bytes after the first 62 (2+60) are encrypted, and 62+1024 uses the whole
		// 1086-byte input.
		if (signBytes.length != 1086) {
			return null;
		}
		
		//서명 데이터 1024byte
		rtnData = new byte[1024];
		System.arraycopy(signBytes, 2 + 60, rtnData, pos, 1024);
		
		try {	
			byte[] key_enc = DES.decrypt(DES.getKey(83), DES.getKey(0), Common.BlockMode.ECB, Common.Padding.NONE);
			// PKCS5 on a 1024-byte input adds a full 8-byte block, giving 1032 bytes.
			rtnData = DES.encrypt(rtnData, key_enc, Common.BlockMode.ECB, Common.Padding.PKCS5);
			
			char[] strBuf = Base64.encode(rtnData);
			rtnVal = "LOTE" + new String(strBuf, 0, strBuf.length);
		} catch (Exception e) {		
			rtnVal = null;
		}
				
		return rtnVal;
	}
	
	/**
	 * 로그 파일에 기록하기 위해
	 * 요청 전문의 특정 데이터를 마스킹한다.
	 * 
	 * @param maskedData
	 * @param telegramType
	 * @param inData
	 * @return 0
	 */
	public int maskRequestTelegram(byte[] maskedData, int telegramType, byte[] inData)
	{
		// maskedData must be at least as long as inData. Types 1–4 are logged as is, type 5 is
		// partly masked with '*', and every other type is masked entirely.
		System.arraycopy(inData, 0, maskedData, 0, inData.length);
		
		if (telegramType == 1 || telegramType == 2 || telegramType == 3 || telegramType == 4) {
			// 마스킹하지 않음
		}
		else if (telegramType == 5) {
			// Together these two fills mask 114..190 as one range, in addition to 67..80.
			Arrays.fill(maskedData, 67, 81, (byte)0x2a);
			Arrays.fill(maskedData, 114, 154, (byte)0x2a);
			Arrays.fill(maskedData, 154, 191, (byte)0x2a);
			
			String reqType = new String(maskedData, 5, 2);
			if (reqType.equals("IC") || reqType.equals("IP")) {
				byte[] bytLength = new byte[5];
				Arrays.fill(bytLength, (byte) 0x00);
				
				// For IC/IP, a 4-digit length at 453..456 gives how many bytes from 457 are
				// masked.
				System.arraycopy(maskedData, 457 - 4, bytLength, 0, 4);
				
				int length = Integer.parseInt(new String(bytLength, 0, 4));

				if (length > 0)
					Arrays.fill(maskedData, 457, 457 + length, (byte)0x2a);
			}
		}
		else
			Arrays.fill(maskedData, (byte) 0x2a);
		
		
		return 0;
	}
	
	
	/**
	 * 로그 파일에 기록하기 위해
	 * 응답 전문의 특정 데이터를 마스킹한다.
	 * 
	 * @param maskedData
	 * @param telegramType
	 * @param inData
	 * @return 0
	 */
	public int maskResponseTelegram(byte[] maskedData, int telegramType, byte[] inData)
	{
		System.arraycopy(inData, 0, maskedData, 0, inData.length);
		
		if (telegramType == 1 || telegramType == 2 || telegramType == 3 || telegramType == 4) {
			// 마스킹하지 않음
		}
		else if (telegramType == 5) {
			// The first 4 bytes are a decimal length that excludes the prefix. For example, "0500"
			// gives a total of 504, so 456..501 is masked and the last two bytes are kept.
			int length = Integer.parseInt(new String(maskedData, 0, 4));
			
			length += 4; //오프셋
			
			if (length > 456+2) {
				Arrays.fill(maskedData, 456, length - 2, (byte)0x2a);
			}
		}
		else
			Arrays.fill(maskedData, (byte) 0x2a);
		
		
		return 0;
	}
	
	/**
	 * request이다.
	 * 
	 * @param ip
	 * @param port
	 * @param telegramType 
	 * @param telegramData
	 * @param responseData
	 * @param timeOut
	 * @return 음수이면 에러.
	 */
	public int request(String ip, int port, int telegramType, byte[] telegramData, byte[] responseData, int timeOut) {
		// Error codes: -1 bad arguments, -3 connect, -5 receive, -10 unexpected greeting, -7 ACK
		// send failed, -9 no cancel form, -100 cancel sent. Lower values come from a failed
		// cancel.
		int c;
		byte[] tmpBuf;
		
		if (ip == null || ip == "")
			return -1;
		
		if (port <= 0)
			return -1;

		if (telegramData == null)
			return -1;

		if (telegramData.length <= 0)
			return -1;
		
		if (responseData == null)
			return -1;

		// The 2 KB minimum matches the buffer used for cancel responses, which is copied back into
		// responseData.
		if (responseData.length < 2*1024)
			return -1;

		if (timeOut < 0)
			return -1;
		
		if (telegramType == 10 && telegramData.length % 2 != 0)
			return -1;
		
		int result = 0;
		
		//재전송 필요한 상황인가 확인용...
		String responseCode = "";
		
		byte[] sendAck				= {0x06};
		byte[] sendAckText 				= {0x41, 0x43, 0x4b};
		// An ACK reply longer than 9 bytes makes sendAndReceive return -5, which is handled as a
		// missing EOT.
		byte[] recvAck				= new byte[9];

		//1. connect, recv, send(telegram)
		//socket
		SocketComm socket = new SocketComm();
		
		try {
			socket.connect(ip, port, timeOut, timeOut);
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

		int ret = 0;
		//ENQ 문자열 수신 여부
		boolean useEnq = false;
		
		// Types 6 and 7 expect a greeting first. 0x05 (ENQ) selects byte ACK/EOT, and "ENQ" text
		// selects "ACK"/"EOT" text.
		if (telegramType == 6 || telegramType == 7) {
			try {
				tmpBuf = socket.recv();
			} catch (Exception e) {
				return -5;
			}
			
			if (tmpBuf[0] == 0x05) {
				useEnq = false;
			}
			else if (tmpBuf[0] == 'E' && tmpBuf[1] == 'N' && tmpBuf[2] == 'Q'){
				useEnq = true;
			}
			else {
				Arrays.fill(tmpBuf, (byte) 0x00);
				try {
					socket.disConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -10;
			}
			
			if (telegramType == 6) {
				result = sendEncryptedChecked(socket, telegramData, responseData);
			}
			else {
				result = sendAndReceiveChecked(socket, telegramData, responseData);
			}
			Arrays.fill(tmpBuf, (byte) 0x00);
		}
		else  {
			//send(encryption)
			//recv(telegram)
			result = sendEncrypted(socket, telegramData, responseData);
		}
		
		//socket. 
		if (result < 0) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		//2. send(ACK)
		if (!useEnq) {
			ret = sendAndReceive(socket, sendAck, recvAck);
		}
		else {
			ret = sendAndReceive(socket, sendAckText, recvAck);
		}
		
		if (ret == -4) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -7;
		}
		
		//ACK 응답(EOT)이 없으면 응답 코드 확인
		if (ret == -5 || ret == -8 || (!useEnq && recvAck[0] != 0x04) || 
				(useEnq && (recvAck[0] != 0x45 || recvAck[1] != 0x4F || recvAck[2] != 0x54))) {
			// No EOT came back after our ACK, or the ACK reply failed or did not fit recvAck. Only
			// types 1–5 read a response code here, so for any other type responseCode stays empty
			// and the first result is returned unchanged.
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (telegramType == 1) {
				responseCode = new String(responseData, 27, 1);
			}
			else if (telegramType == 2) {
				responseCode = new String(responseData, 31, 1);
			}
			else if (telegramType == 3) {
				responseCode = new String(responseData, 31, 1);
			}
			else if (telegramType == 4) {
				responseCode = new String(responseData, 33, 1);
			}
			else if (telegramType == 5) {
				responseCode = new String(responseData, 40, 1);
			}
			
			// A net cancel is sent only when the response code byte is "O". Any other code returns
			// the original result, even though the handshake failed.
			if (responseCode.equals("O") == false) {
				return result;
			}
			
			/*정상 보류 거래*/
			//net cancel request.
			byte[] retryRequestData = buildRetryTelegram(telegramType, telegramData, responseData); 
		
			if (retryRequestData == null)
				return -9;
			
			//socket
			socket = new SocketComm();
			
			try {
				socket.connect(ip, port, timeOut, timeOut);
			} catch (Exception e) {
				e.printStackTrace();
				return -103;
			}
		
			//send(encryption)
			//recv(telegram)
			byte[] tmpResponseData = new byte[2 * 1024];
			// The cancel always goes on a new connection through sendEncrypted, without reading a
			// greeting, and is acknowledged with the single-byte ACK. Types 6 and 7 never reach
			// this point.
			c = sendEncrypted(socket, retryRequestData, tmpResponseData);
			
			//재전송 통신 오류.
			if (c < 0) {
				try {
					socket.disConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cancel errors are shifted down by 100 so they are distinct from first-exchange
				// errors (a -5 becomes -105). -103 is the cancel connect failure.
				return c - 100;
			}
		
			//send(ack)
			//recv(ack)
			sendAndReceive(socket, sendAck, recvAck);
		
			//rebuild the buffer
			Arrays.fill(responseData, (byte) 0x00);
			// On -100, responseData holds the cancel response, not the original approval response.
			System.arraycopy(tmpResponseData, 0, responseData, 0, c);
			
			Arrays.fill(retryRequestData, (byte) 0x00);
			Arrays.fill(tmpResponseData, (byte) 0x00);
			
			//forced the error.
			result = -100;
		}

		//3. disconnect
		try {
			socket.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		
		return result;
	}
	
	/**
	 * request 옵션.
	 * 
	 * @param ip
	 * @param port
	 * @param telegramType 
	 * @param telegramData
	 * @param responseData
	 * @param timeOut
	 * @param option
	 * @return 음수이면 에러.
	 */
	public int request2(String ip, int port, int telegramType, byte[] telegramData, byte[] responseData, int timeOut, int option) {
		int c;
		byte[] tmpBuf;
		byte[] crc;
		
		if (ip == null || ip == "")
			return -1;
		
		if (port <= 0)
			return -1;

		if (telegramData == null)
			return -1;

		if (telegramData.length <= 0)
			return -1;
		
		if (responseData == null)
			return -1;

		if (responseData.length < 2*1024)
			return -1;

		if (timeOut < 0)
			return -1;
		
		if (telegramType == 10 && telegramData.length % 2 != 0)
			return -1;
		
		// log is assigned only here, on each call, so the other request methods never write a log.
		log = new Log("C:\\Approval_Log");
		
		//1. 로그 기록 여부 옵션
		int intLogMode = 0x40000000; //1073741824
		// Option bits: 0x40000000 log, 0x10 CRC, 0x08 greeting plus NAK check, 0x02 skip ACK,
		// 0x20000000 force cancel, 0x04 never cancel.
		if ((option & intLogMode) == intLogMode)
		{
			byte[] requestDataLog = new byte[telegramData.length];
			maskRequestTelegram(requestDataLog, telegramType, telegramData);
			log.writeToLogFile("ReqTelegram[", 0);
			log.writeToLogFile(requestDataLog, 0);
			log.writeToLogFile("]", 0);
			log.writeToLogFile("telegramType[" + Integer.toString(telegramType) + "]", 0);
			log.writeToLogFile("option[" + Integer.toString(option) + "]", 0);
			Arrays.fill(requestDataLog, (byte) 0x00);
		}
		
			
		int result = 0;
		
		//재전송 필요한 상황인가 확인용...
		String responseCode = "";
		
		byte[] sendAck				= {0x06};
		byte[] sendAckText 				= {0x41, 0x43, 0x4b};
		byte[] recvAck				= new byte[9];

		//socket
		SocketComm socket = new SocketComm();
		
		try {
			socket.connect(ip, port, timeOut, timeOut);
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

		//2. 체크섬 옵션
		int intCrcMode = 0x10; 
		int telegramSize;
		
		byte[] sData;
		if ((option & intCrcMode) == intCrcMode)
		{
			telegramSize = telegramData.length + 2; //crc[2] 크기 계산
			sData = new byte[telegramSize];
		}
		
		else
		{
			sData = new byte[telegramData.length];
		}
		Arrays.fill(sData, (byte) 0x00);
		System.arraycopy(telegramData, 0, sData, 0, telegramData.length);
		
		if ((option & intCrcMode) == intCrcMode)
		{
			// The CRC covers every byte except the first and is appended as 2 bytes. A 100-byte
			// telegram gives a CRC over 99 bytes and a 102-byte sData.
			byte[] tmpBuf1 = new byte[telegramData.length - 1];
			System.arraycopy(telegramData, 1, tmpBuf1, 0, telegramData.length - 1);
			crc = Util.getCRC16(tmpBuf1);
			
			sData[telegramData.length] = crc[0];
			sData[telegramData.length+1] = crc[1];

			if ((option & intLogMode) == intLogMode)
			{
				byte[] sDataLog = new byte[sData.length];
				maskRequestTelegram(sDataLog, telegramType, sData);
				log.writeToLogFile("sendData[", 0);
				log.writeToLogFile(sDataLog, 0);
				log.writeToLogFile("]", 0);
				Arrays.fill(sDataLog, (byte) 0x00);
			}
		}
		
		//3. 동기버퍼 리드
		int intSyncMode = 0x0008; //0x0008
		int ret = 0;
		//ENQ 문자열 수신 여부
		boolean useEnq = false;
		
		// Bit 0x08 makes any type read the greeting, and exchange also routes it to the
		// NAK-checked variant.
		if (telegramType == 6 || telegramType == 7 || (option & intSyncMode) == intSyncMode) {
			try {
				tmpBuf = socket.recv();
			} catch (Exception e) {
				return -5;
			}
			
			if (tmpBuf[0] == 0x05) {
				useEnq = false;
			}
			else if (tmpBuf[0] == 'E' && tmpBuf[1] == 'N' && tmpBuf[2] == 'Q'){
				useEnq = true;
			}
			else {
				Arrays.fill(tmpBuf, (byte) 0x00);
				try {
					socket.disConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -10;
			}
			Arrays.fill(tmpBuf, (byte) 0x00);
		}
		
		//4. 동기,암호화 옵션에 따라 송수신
		result = exchange(socket, sData, responseData, telegramType, option);
		
		// sData is wiped as soon as the exchange returns, whatever the result.
		Arrays.fill(sData, (byte) 0x00);
		Arrays.fill(sData, (byte) 0xff);
		Arrays.fill(sData, (byte) 0x00);
		
		//socket. 
		if (result < 0) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		if ((option & intLogMode) == intLogMode)
		{
			byte[] responseDataLog = new byte[responseData.length];
			maskResponseTelegram(responseDataLog, telegramType, responseData);
			log.writeToLogFile("RecvTelegram[", 1);
			log.writeToLogFile(responseDataLog, 1);
			log.writeToLogFile("]", 1);
			Arrays.fill(responseDataLog, (byte) 0x00);	
		}
		
		//5. ACK 처리 여부
		int intAckMode = 0x0002; //2
		// The ACK is sent only when bit 0x02 is clear.
		boolean sendAckMode = (option & intAckMode) != intAckMode;
		if (sendAckMode)
		{
			if (!useEnq) {
				ret = sendAndReceive(socket, sendAck, recvAck);
			}
			else {
				ret = sendAndReceive(socket, sendAckText, recvAck);
			}
		}

		// When the ACK is skipped, ret stays 0. The cancel below can then only be triggered by the
		// 0x20000000 bit.
		if (ret == -4) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -7;
		}
		
		//6. RepeatData 처리 여부
		int intRepeatMode = 0x20000000;
		int intUseLocalMSOptionMode = 0x00000004; //4
		
		if (((option & intRepeatMode) == intRepeatMode || 
				ret == -5 || ret == -8 || 
				(sendAckMode && !useEnq && recvAck[0] != 0x04) || 
				(sendAckMode && useEnq && (recvAck[0] != 0x45 || recvAck[1] != 0x4F || recvAck[2] != 0x54)))
				&& (option & intUseLocalMSOptionMode) != intUseLocalMSOptionMode) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (telegramType == 1) {
				responseCode = new String(responseData, 27, 1);
			}
			else if (telegramType == 2) {
				responseCode = new String(responseData, 31, 1);
			}
			else if (telegramType == 3) {
				responseCode = new String(responseData, 31, 1);
			}
			else if (telegramType == 4) {
				responseCode = new String(responseData, 33, 1);
			}
			else if (telegramType == 5) {
				responseCode = new String(responseData, 40, 1);
			}
			
			if (responseCode.equals("O") == false) {
				return result;
			}
			
			/*정상 보류 거래*/
			//net cancel request.
			byte[] NCTelegramData = buildRetryTelegram(telegramType, telegramData, responseData);
			byte[] requestData;
			
			if (NCTelegramData == null)
				return -9;
			
			// The cancel telegram gets its own CRC, computed over its new content.
			if ((option & intCrcMode) == intCrcMode)
			{
				telegramSize = NCTelegramData.length + 2; //crc[2] 크기 계산
				requestData = new byte[telegramSize];
			}
			else
			{
				requestData = new byte[NCTelegramData.length];
			}
			
			Arrays.fill(requestData, (byte) 0x00);
			
			//체크섬 옵션 데이터 변경
			System.arraycopy(NCTelegramData, 0, requestData, 0, NCTelegramData.length);
			if ((option & intCrcMode) == intCrcMode)
			{
				byte[] tmpBuf1 = new byte[NCTelegramData.length - 1];
				System.arraycopy(NCTelegramData, 1, tmpBuf1, 0, NCTelegramData.length - 1);
				crc = Util.getCRC16(tmpBuf1);
				
				requestData[NCTelegramData.length] = crc[0];
				requestData[NCTelegramData.length+1] = crc[1];
			}
			Arrays.fill(NCTelegramData, (byte) 0x00);
			Arrays.fill(NCTelegramData, (byte) 0xff);
			Arrays.fill(NCTelegramData, (byte) 0x00);
			
			
			if ((option & intLogMode) == intLogMode)
			{
				byte[] requestDataLog = new byte[requestData.length];
				maskRequestTelegram(requestDataLog, telegramType, requestData);
				log.writeToLogFile("NCReqTelegram[", 0);
				log.writeToLogFile(requestDataLog, 0);
				log.writeToLogFile("]", 0);
				Arrays.fill(requestDataLog, (byte) 0x00);
			}
			//socket
			socket = new SocketComm();
			
			try {
				socket.connect(ip, port, timeOut, timeOut);
			} catch (Exception e) {
				e.printStackTrace();
				return -103;
			}
	
			// The new connection repeats the greeting read, and its greeting decides useEnq for
			// the cancel ACK.
			if (telegramType == 6 || telegramType == 7 || (option & intSyncMode) == intSyncMode) {
				try {
					tmpBuf = socket.recv();
				} catch (Exception e) {
					return -5;
				}
				
				if (tmpBuf[0] == 0x05) {
					useEnq = false;
				}
				else if (tmpBuf[0] == 'E' && tmpBuf[1] == 'N' && tmpBuf[2] == 'Q'){
					useEnq = true;
				}
				else {
					Arrays.fill(tmpBuf, (byte) 0x00);
					try {
						socket.disConnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return -10;
				}
				Arrays.fill(tmpBuf, (byte) 0x00);
			}
		
			byte[] tmpResponseData = new byte[2 * 1024];
			c = exchange(socket, requestData, tmpResponseData, telegramType, option);
			
			Arrays.fill(requestData, (byte) 0x00);
			Arrays.fill(requestData, (byte) 0xff);
			Arrays.fill(requestData, (byte) 0x00);
			
			//재전송 통신 오류.
			if (c < 0) {
				try {
					socket.disConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return c - 100;
			}
		
			//ACK 처리 여부
			if (sendAckMode)
			{
				if (!useEnq) {
					sendAndReceive(socket, sendAck, recvAck);
				}
				else {
					sendAndReceive(socket, sendAckText, recvAck);
				}
			}
		
			//rebuild the buffer
			Arrays.fill(responseData, (byte) 0x00);
			System.arraycopy(tmpResponseData, 0, responseData, 0, c);
			
			
			Arrays.fill(tmpResponseData, (byte) 0x00);

			if ((option & intLogMode) == intLogMode)
			{
				byte[] responseDataLog = new byte[responseData.length];
				maskResponseTelegram(responseDataLog, telegramType, responseData);
				log.writeToLogFile("NCRecvTelegram[", 1);
				log.writeToLogFile(responseDataLog, 1);
				log.writeToLogFile("]", 1);
				Arrays.fill(responseDataLog, (byte) 0x00);	
			}
			
			//forced the error.
			result = -100;
		}

		//disconnect 
		try {
			socket.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		
		return result;
	}
	
	/**
	 * request이다.
	 * 
	 * @param ip
	 * @param port
	 * @param telegramType 
	 * @param telegramData - hex string 데이터
	 * @param responseData - 일반 데이터
	 * @param timeOut
	 * @return 음수이면 에러.
	 */
	public int requestDiff(String ip, int port, int telegramType, byte[] telegramData, byte[] responseData, int timeOut) {
		int c;
		
		if (ip == null || ip == "")
			return -1;
		
		if (port <= 0)
			return -1;

		if (telegramData == null)
			return -1;

		if (telegramData.length <= 0)
			return -1;
		
		if (responseData == null)
			return -1;

		if (responseData.length < 2*1024)
			return -1;

		if (timeOut < 0)
			return -1;
		
		// Only type 10 is accepted. telegramData is hex text and is decoded to binary before
		// sending.
		if (telegramType != 10)
			return -1;
		
		if (telegramType == 10 && telegramData.length % 2 != 0)
			return -1;
		
		int result = 0;
		
		//재전송 필요한 상황인가 확인용...
		String responseCode = "";
		
		byte[] sendAck				= {0x06};
		byte[] recvAck				= new byte[8];
		
		byte[] requestData = null;
		
		if (telegramType == 10)
			requestData = Util.hexStringToBytes(new String(telegramData, 0, telegramData.length));
		else {
			requestData = new byte[telegramData.length];
			System.arraycopy(telegramData, 0, requestData, 0, telegramData.length);
		}
		

		//socket
		SocketComm socket = new SocketComm();
		
		try {
			socket.connect(ip, port, timeOut, timeOut);
		} catch (Exception e) {
			Arrays.fill(requestData, (byte) 0x00);
			return -3;
		}
		
		int ret = 0;
		
		//send(encryption)
		//recv(telegram)
		result = sendEncrypted(socket, requestData, responseData);
		
		//socket. 
		if (result < 0) {
			Arrays.fill(requestData, (byte) 0x00);
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		//2. send(ACK)
		ret = sendAndReceive(socket, sendAck, recvAck);
		
		if (ret == -4) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -7;
		}
		
		//result or responseCode
		if (ret == -5 || ret == -8 || (recvAck [0] != 0x04)) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (telegramType == 10) {
				// Here the code is 4 characters at 33, and only "0000" leads to a cancel.
				responseCode = new String(responseData, 33, 4);
			}
			else if (telegramType == 11) {
				responseCode = "O";
			}
				
			if (telegramType != 10 || responseCode.equals("0000") == false) {
				Arrays.fill(requestData, (byte) 0x00);
				return result;
			}
			
			/*정상 보류 거래*/
			//net cancel request.
			byte[] retryRequestData = buildRetryTelegram(telegramType, requestData, responseData); 
			
			// requestData was only needed to build the cancel telegram and is cleared before any
			// further I/O.
			Arrays.fill(requestData, (byte) 0x00);
		
			if (retryRequestData != null) {
				//socket
				socket = new SocketComm();
				
				try {
					socket.connect(ip, port, timeOut, timeOut);
				} catch (Exception e) {
					Arrays.fill(retryRequestData, (byte) 0x00);
					return -103;
				}
			
				//send(encryption)
				//recv(telegram)
				byte[] tmpResponseData = new byte[2 * 1024];
				c = sendEncrypted(socket, retryRequestData, tmpResponseData);
				
				//재전송 통신 오류.
				if (c < 0) {
					Arrays.fill(retryRequestData, (byte) 0x00);
					Arrays.fill(tmpResponseData, (byte) 0x00);
					
					try {
						socket.disConnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return c - 100;
				}
			
				//send(ack)
				//recv(ack)
				sendAndReceive(socket, sendAck, recvAck);
			
				//rebuild the buffer
				Arrays.fill(responseData, (byte) 0x00);
				System.arraycopy(tmpResponseData, 0, responseData, 0, c);
				
				Arrays.fill(retryRequestData, (byte) 0x00);
				Arrays.fill(tmpResponseData, (byte) 0x00);
				
				//forced the error.
				result = -100;
			}
			else
				return -9;
		} else {
			Arrays.fill(requestData, (byte) 0x00);
		}

		//3. disconnect
		try {
			socket.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		
		return result;
	}
	
	
	/**
	 * request이다.
	 * 
	 * @param ip
	 * @param port
	 * @param telegramData
	 * @param responseData
	 * @param timeOut
	 * @param option - 0x0001이면 암호화 없이 송수신한다.
	 * @return 음수이면 에러.
	 */
	public int requestPG(String ip, int port, byte[] telegramData, byte[] responseData, int timeOut, int option) {
		byte[] symmKey;
		
		if (ip == null || ip == "")
			return -1;
		
		if (port <= 0)
			return -1;

		if (telegramData == null)
			return -1;

		if (telegramData.length <= 0)
			return -1;
		
		if (responseData == null)
			return -1;

		if (responseData.length < 2*1024)
			return -1;

		if (timeOut < 0)
			return -1;
		
		int result = 0;

		//socket
		SocketComm socket = new SocketComm();
		
		try {
			socket.connect(ip, port, timeOut, timeOut);
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

		// Bit 0x01 sends the telegram unencrypted, with no ACK step in either mode.
		int intPlainMode = 0x0001;

		//send(telegram)
		//recv(telegram)
		if (((intPlainMode) & (option)) == (intPlainMode)) {
			result = sendAndReceive(socket, telegramData, responseData);
		}
		else {
			// RSA암호화
			symmKey = Util.getRandomBytes(16);
			byte[] sendData;
			
			byte[] encKey = RSA.encrypt(symmKey);
			// Unlike encryptFrame, no protocol byte is put in front of the plaintext, and the
			// length fields are 4 digits instead of 6.
			byte[] encData = Seed.SeedEncryptCBC(telegramData, symmKey);
			ByteBuffer buf;
			
			//교환키 암호화된 데이터 
			buf = ByteBuffer.allocateDirect(8*1024);
			buf.put(String.format("%04d", encKey.length + 1).getBytes());
			buf.put((byte) 0x32);
			buf.put(encKey);
			
			//암호화된 데이터
			buf.put(String.format("%04d", encData.length).getBytes());
			buf.put(encData);
			sendData = Util.getBytes(buf); 
			((Buffer) buf).clear();
		
			if (sendData == null)
			{
				result = -2;
			}
			else
			{
				result = sendAndReceive(socket, sendData, responseData);
				Arrays.fill(sendData, (byte) 0x00);
			
		        //integrity check
		        if(result >= 0)		{
		        	byte[] recvData = new byte[result]; 
		        	System.arraycopy(responseData, 0, recvData, 0, result);
		        	
		        	byte[] bytLength = new byte[4]; 
		        	System.arraycopy(recvData, 0, bytLength, 0, 4); //암호화된 구간의 사이즈
		        	
		            int length = Integer.parseInt(new String(bytLength, 0, 4));
		            
		            //decode frame
		            byte[] responseTemp = null;
		            byte[] encValue;
		            
		        	// The reply must be a 4-digit length followed by exactly that many ciphertext
		        	// bytes, otherwise the result is -6.
		        	if (length == recvData.length -4) {
		        		encValue = new byte[(recvData.length - 4)];
			        	System.arraycopy(recvData, 4, encValue, 0, encValue.length);
			 		
			        	responseTemp = Seed.SeedDecryptCBC(encValue, symmKey);
		        	}
		        	
		            //integrity check
		            if (responseTemp == null) {
		            	result = -6;
		            }
		            else {
						Arrays.fill(symmKey, (byte) 0x00);
						Arrays.fill(responseData, (byte) 0x00);
			            System.arraycopy(responseTemp, 0, responseData, 0, responseTemp.length);
			        	result = responseTemp.length;
		            }
		        }
			}
		}
	
		//socket. 
		if (result < 0) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		//3. disconnect
		try {
			socket.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		
		return result;
	}
	
	/**
	 * 전문 전송을 테스트 하기 위한 용도의 함수.
	 * 
	 * @param ip
	 * @param port
	 * @param telegramType 
	 * @param telegramData
	 * @param responseData
	 * @param timeOut
	 * @param testCode
	 * @return 음수이면 에러.
	 */
	public int requestTest(String ip, int port, int telegramType, byte[] telegramData, byte[] responseData, int timeOut, int testCode) {
		int c;
		
		if (ip == null || ip == "")
			return -1;
		
		if (port <= 0)
			return -1;

		if (telegramData == null)
			return -1;

		if (telegramData.length <= 0)
			return -1;
		
		if (responseData == null)
			return -1;

		if (responseData.length < 2*1024)
			return -1;

		if (timeOut < 0)
			return -1;
		
		if (telegramType == 10 && telegramData.length % 2 != 0)
			return -1;
		
		int result = 0;
		
		//재전송 필요한 상황인가 확인용...
		String responseCode = "";
		
		byte[] sendAck				= {0x06};
		byte[] recvAck				= new byte[8];

		//socket
		SocketComm socket = new SocketComm();
		
		try {
			socket.connect(ip, port, timeOut, timeOut);
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

		//send(encryption)
		//recv(telegram)
		result = sendEncrypted(socket, telegramData, responseData);
		
		//socket. 
		if (result < 0) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		//2. send(ACK)
		int ret = sendAndReceive(socket, sendAck, recvAck);
		 
		if (ret == -4) {
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -7;
		}

		// Receive failure is remapped to -8 so it takes the no-EOT branch. A testCode of 9995 or
		// more overwrites the first ACK byte so EOT always looks missing.
		if (ret == -5)
			ret = -8;

		//테스트 코드이면 ACK 응답 실패로 간주
		if (testCode >= 9995)
			recvAck[0] = 0x06;
		
		//result or responseCode
		if (ret == -8 || (recvAck [0] != 0x04)) { 
			try {
				socket.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (telegramType == 1) {
				responseCode = new String(responseData, 27, 1);
			}
			else if (telegramType == 2) {
				responseCode = new String(responseData, 31, 1);
			}
			else if (telegramType == 3) {
				responseCode = new String(responseData, 31, 1);
			}
			else if (telegramType == 4) {
				responseCode = new String(responseData, 33, 1);
			}
			else if (telegramType == 5) {
				responseCode = new String(responseData, 40, 1);
			}
			
			if (responseCode.equals("O") == false) {
				return result;
			}
			
			/*정상 보류 거래*/
			//net cancel request.
			byte[] retryRequestData = buildRetryTelegram(telegramType, telegramData, responseData); 
		
			if (retryRequestData != null) {
				//socket
				socket = new SocketComm();
				
				// 9996, 9997 and 9998 return a fixed cancel error before connecting. 9995 runs the
				// full cancel.
				if (testCode == 9996){
					return -103; 
				}
				if (testCode == 9997){
					return -102; 
				}
				if (testCode == 9998){
					return -104; 
				}
				
				try {
					socket.connect(ip, port, timeOut, timeOut);
				} catch (Exception e) {
					e.printStackTrace();
					return -103;
				}
			
				//send(encryption)
				//recv(telegram)
				byte[] tmpResponseData = new byte[2 * 1024];
				c = sendEncrypted(socket, retryRequestData, tmpResponseData);
				
				//재전송 통신 오류.
				if (c < 0) {
					try {
						socket.disConnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return c - 100;
				}
			
				//send(ack)
				//recv(ack)
				sendAndReceive(socket, sendAck, recvAck);
			
				//rebuild the buffer
				Arrays.fill(responseData, (byte) 0x00);
				System.arraycopy(tmpResponseData, 0, responseData, 0, c);
				
				Arrays.fill(retryRequestData, (byte) 0x00);
				Arrays.fill(tmpResponseData, (byte) 0x00);
				
				//forced the error.
				result = -100;
			}
			else
				return -9;
		}

		//3. disconnect
		try {
			socket.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		
		return result;
	}
}
