package com.garvelia.kscat_a.common;

/**
 * Splits a gross amount by the shop's VAT and service-charge settings (TB_SHOP_CONF).
 * Charge type 0: the service charge is included in the total. Charge type 1: it is added on top
 * of the total. VAT is the part of the goods amount at vatRate/(100+vatRate), rounded down.
 */
public class CalcTax {
	private long mServiceAmt;
	private long mVAT;
	private long mSupplyAmt;
	private long mTaxfreeAmt;

	/**
	 * Example with total 11000, VAT rate 10 and service rate 10. Type 0 gives service 1000, VAT
	 * 909 and supply 9091. Type 1 gives service 1100, VAT 1000 and supply 10000.
	 */
	public void setConfig(long total, int vatRate, int serviceRate, int serviceChargeType) {
		long goods;
		if (serviceChargeType == 1) {
			mServiceAmt = total * serviceRate / 100;
			goods = total;
		} else {
			mServiceAmt = total * serviceRate / (100 + serviceRate);
			goods = total - mServiceAmt;
		}
		mVAT = goods * vatRate / (100 + vatRate);
		mSupplyAmt = goods - mVAT;
		// No tax-free part is split off here.
		mTaxfreeAmt = 0;
	}

	public long getServiceAmt() {
		return mServiceAmt;
	}

	public long getVAT() {
		return mVAT;
	}

	public long getSupplyAmt() {
		return mSupplyAmt;
	}

	public long getTaxfreeAmt() {
		return mTaxfreeAmt;
	}
}
