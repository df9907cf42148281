package com.bellavia.mtv.isdbt;

/**
 * @brief SignalInfo
 * <p>
 */
public class SignalInfo {
	/**
	 * 0:UnLock, 0以外:PSD Locked
	 */
	public int lock;
	
	/**
	 * SNRをdouble値で返す(dB).
	 * 値は,dlSNR=10*log10(σ^2/Σ_(i=0)^N▒〖[s_rwidx [i]-s_tst [i]]〗^2 ) の積算で算出しています。
	 * 受信状態良好時にはおよそ30dB以上の値を示します。
	 */
	public double dsnr;
	
	/**
	 * ビタビ復号後のBER.範囲:[0, 1].
	 * 受信状態良好時にはおよそ10^-4程度の値を示します。
	 */
	public double dberinst;
	
	/**
	 * RSデコード後のPER.範囲:[0, 1].
	 * 受信状態良好時には0.0の値を示します。
	 */
	public double dperinst;
	
	/**
	 * AGC値。LNA Gainを参照する場合に使用します。
	 * 0(最大ゲイン):0x2ff(最小ゲイン)
	 */
	public int dagc;
	
	/**
	 * 受信信号強度(RSSI)を返す.
	 * 受信状態良好時はおおよそ[200...300],
	 * 受信状態空間等では[0...100]の値を示します
	 */
	public double rssi;

	/**
	 * Doubles print with four decimals in the default locale, so the separator may be a comma. A
	 * BER of 10^-4 prints 0.0001, and anything under 0.00005 prints 0.0000.
	 */
	@Override
	public String toString() {
		String ret = new String();
		ret += "lock = " + lock;
		ret += ", dsnr = " + String.format("%.4f", dsnr);
		ret += ", dberinst = " + String.format("%.4f", dberinst);
		ret += ", dperinst = " + String.format("%.4f", dperinst);
		ret += ", dagc = " + dagc;
		ret += ", rssi = " + String.format("%.4f", rssi);
		return ret;
	}

}
