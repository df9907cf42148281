/*
 * Holds two shared lookup lists that the static initializer fills once, when the class is first
 * initialized: integer IDs of supported countries, and English names for EWS area codes. Both
 * lists are public, static and mutable, so every caller sees and can change the same content. No
 * methods act on them here.
 */
package com.bellavia.mtv.isdbt;

import java.util.ArrayList;

/**
 * @brief RegionMap
 * <p>
 */
public class RegionMap
{
	/**
	 * IDs are stored boxed as Integer, so a membership check with contains compares them by value,
	 * not by identity.
	 */
	public static ArrayList<Integer> isSupportISDBT = new ArrayList<Integer>();	// ISDB-T放送をサポートする国ID
	/**
	 * Position is the key: the name at index n belongs to area code n in the table below, so
	 * entries must stay in table order.
	 */
	public static ArrayList<String> EWSRegionMap = new ArrayList<String>();		// EWSデータから参照する位置マップ
	
	/*
	 * ユーザーエリア情報設定&国別設定
	 */
	static {
		isSupportISDBT.add(61);
		isSupportISDBT.add(62);
		isSupportISDBT.add(67);
		isSupportISDBT.add(68);
		isSupportISDBT.add(60);
		isSupportISDBT.add(65);
		isSupportISDBT.add(105);
		isSupportISDBT.add(71);
		isSupportISDBT.add(121);
		isSupportISDBT.add(14);
		isSupportISDBT.add(64);
		isSupportISDBT.add(115);
		isSupportISDBT.add(14);
		isSupportISDBT.add(45);
		isSupportISDBT.add(114);
		isSupportISDBT.add(109);
		isSupportISDBT.add(108);

		// エリアコード表
		// 0x00:全国共通,0x01:関東広域圏,0x02:中京広域圏,0x03:近畿広域圏,0x04:鳥取・島根地区,0x05:岡山・香川地区
		// 0x06:北海道,0x07:青森,0x08:岩手,0x09:宮城,0x0A:秋田,0x0B:山形,0x0C:福島,0x0D:茨城,
		// 0x0E:栃木,0x0F:群馬,0x10:埼玉,0x11:千葉,0x12:東京,0x13:神奈川,0x14:新潟,0x15:富山,
		// 0x16:石川,0x17:福井,0x18:山梨,0x19:長野,0x1A:岐阜,0x1B:静岡,0x1C:愛知,0x1D:三重,
		// 0x1E:滋賀,0x1F:京都,0x20:大阪,0x21:兵庫,0x22:奈良,0x23:和歌山,0x24:鳥取,0x25:島根,
		// 0x26:岡山,0x27:広島,0x28:山口,0x29:徳島,0x2A:香川,0x2B:愛媛,0x2C:高知,0x2D:福岡,
		// 0x2E:佐賀,0x2F:長崎,0x30:熊本,0x31:大分,0x32:宮崎,0x33:鹿児島,0x34:沖縄,0xff:未定義
		EWSRegionMap.add("LOCAL_COMMOM");		
		// Each add follows the table one step further, e.g. index 0x12 = 18 is TOKYO and index
		// 0x34 = 52 is OKINAWA.
		EWSRegionMap.add("WIDE AREA OF KANTO");
		EWSRegionMap.add("WIDE AREA OF CHUKYO");
		EWSRegionMap.add("WIDE AREA OF KINKI");
		EWSRegionMap.add("TOTTORI SHIMANE AREA");
		EWSRegionMap.add("OKAYAMA KAGAWA AREA");
		EWSRegionMap.add("HOKKAIDO");
		EWSRegionMap.add("AOMORI");
		EWSRegionMap.add("IWATE");
		EWSRegionMap.add("MIYAGI");
		EWSRegionMap.add("AKITA");
		EWSRegionMap.add("YAMAGATA");
		EWSRegionMap.add("FUKUSHIMA");
		EWSRegionMap.add("IBARAKI");
		EWSRegionMap.add("TOCHIGI");
		EWSRegionMap.add("GUNMA");
		EWSRegionMap.add("SAITAMA");
		EWSRegionMap.add("CHIBA");
		EWSRegionMap.add("TOKYO");
		EWSRegionMap.add("KANAGAWA");
		EWSRegionMap.add("NIIGATA");
		EWSRegionMap.add("TOYAMA");
		EWSRegionMap.add("ISHIKAWA");
		EWSRegionMap.add("FUKUI");
		EWSRegionMap.add("YAMANASHI");
		EWSRegionMap.add("NAGANO");
		EWSRegionMap.add("GIFU");
		EWSRegionMap.add("SHIZUOKA");
		EWSRegionMap.add("AICHI");
		EWSRegionMap.add("MIE");
		EWSRegionMap.add("SHIGA");
		EWSRegionMap.add("KYOTO");
		EWSRegionMap.add("OSAKA");
		EWSRegionMap.add("HYOGO");
		EWSRegionMap.add("NARA");
		EWSRegionMap.add("WAKAYAMA");
		EWSRegionMap.add("TOTTORI");
		EWSRegionMap.add("SHIMANE");
		EWSRegionMap.add("OKAYAMA");
		EWSRegionMap.add("HIROSHIMA");
		EWSRegionMap.add("YAMAGUCHI");
		EWSRegionMap.add("TOKUSHIMA");
		EWSRegionMap.add("KAGAWA");
		EWSRegionMap.add("EHIME");
		EWSRegionMap.add("KOCHI");
		EWSRegionMap.add("FUKUOKA");
		EWSRegionMap.add("SAGA");
		EWSRegionMap.add("NAGASAKI");
		EWSRegionMap.add("KUMAMOTO");
		EWSRegionMap.add("OITA");
		EWSRegionMap.add("MIYAZAKI");
		EWSRegionMap.add("KAGOSHIMA");
		EWSRegionMap.add("OKINAWA");
		// UNKNOWN is the last entry, at index 53 (0x35), which gives the list 54 entries.
		EWSRegionMap.add("UNKNOWN");
	}
}
