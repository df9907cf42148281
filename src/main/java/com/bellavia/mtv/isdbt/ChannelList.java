/*
 * Describes one broadcast service: its type, channel, network, transport and service IDs, name and
 * remote-control key. Static helpers join two channel arrays and order one by remote-control key.
 * toString renders the main fields as a multi-line log string.
 */
package com.bellavia.mtv.isdbt;

/**
 * @brief ChannelListデータ抽象クラス
 * <p>
 */
public class ChannelList 
{
	public int serviceType;
	
	public int atvStandard;
	public int channelNumber;
	
	public int networkID;
	public int transportStreamID;
	public int serviceID;
	
	public String serviceName;
	public int serviceNumber;

	public int remoteControlKeyId;
	
	// ChannelListの2つ配列をマージする。
	public static ChannelList[] merge( ChannelList[] src, ChannelList[] dest )
	{
		// A null array counts as empty, and when only one side is null the other array itself is
		// returned, not a copy.
		if( src == null && dest == null )
		{
			return null;
		}
		else if( src == null )
		{
			return dest;
		}
		else if( dest == null )
		{
			return src;
		}
		else
		{
			// The result holds dest's entries first, then src's; e.g. a dest of 2 and a src of 3
			// give dest[0], dest[1], src[0], src[1], src[2].
			ChannelList[] ret = new ChannelList[src.length + dest.length];

			for( int i = 0; i < ret.length; i++ )
			{
				if( dest.length > i )
				{
					ret[i] = dest[i];
				}
				else
				{
					ret[i] = src[i - dest.length];
				}
			}
			return ret;
		}
	}
	
	// ChannelListをRemoteControlKeyId順について選択ソートする。
	public static ChannelList[] sort( ChannelList[] src )
	{
		// Rearranges src in place and returns that same array, so every element must be non-null
		// because each key is read.
		if( src == null )
		{
			return null;
		}
		else
		{
			int idx;
			// Selection sort: each pass swaps the smallest remaining key into slot i, so keys end
			// ascending but equal keys may change their relative order.
			for( int i = 0; i < src.length - 1; i++ )
			{
				idx = i;
				for( int j = i + 1; j < src.length; j++ )
				{
					if( src[idx].remoteControlKeyId > src[j].remoteControlKeyId )
					{
						idx = j;
					}
				}
				ChannelList pwTmp = src[idx];
				src[idx] = src[i];
				src[i] = pwTmp;
			}
			return src;
		}
	}

	public static class ServiceType
	{
		public static int FULL_SEGMENT = 0;
		public static int DATA_SERVICE_1 = 1;
		public static int DATA_SERVICE_2 = 2;
		public static int ONE_SEGMENT = 3;
		public static int UNKNOWN = 4;
	}	

	@Override
	public String toString() 
	{
		String log = "Ch.Num = " + channelNumber;
		log += "\nCh.Name = " + serviceName;
		// Any serviceType outside 0 to 3 is logged as UNKNOWN.
		if( serviceType == ServiceType.FULL_SEGMENT )
		{	// フルセグ(TVコンテンツ)
			log += "\nServiceType = FULL_SEGMENT";
		}
		else if( serviceType == ServiceType.DATA_SERVICE_1 )
		{	// データ放送
			log += "\nServiceType = DATA_SERVICE_1";
		}
		else if( serviceType == ServiceType.DATA_SERVICE_2 )
		{	// データ放送
			log += "\nServiceType = DATA_SERVICE_2";
		}
		else if( serviceType == ServiceType.ONE_SEGMENT )
		{	// ワンセグ
			log += "\nServiceType = ONE_SEGMENT";
		}
		else
		{	// 未定義
			log += "\nServiceType = UNKNOWN";
		}
		log += "\nRemoteNum. = " + remoteControlKeyId;
		log += "\nServiecNumber. = " + serviceNumber;
		
		return log;
	}
}
