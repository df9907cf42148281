/*
 * Mutable field holder for a BML event message's IDs, ES reference and private data.
 */
package com.bellavia.mtv.isdbt;

/**
 * @brief BMLEventMessage抽象データクラス
 * <p>
 */
public class BMLEventMessage
{
	public int eventMessageVersion;
	public int eventMessageGroupId;
	public int eventMessageId;
	public String esRef;
	public int dataEventId;
	public String privateData;
}
