/*
 * Splits an H.264 byte stream into NAL units at four-byte start codes with a Knuth-Morris-Pratt
 * search, and classifies each unit by its header byte.
 */
package video.codec;

import android.util.Pair;

import java.util.HashMap;

public class NalUnitParser
{
	/**
	 * For the start code pattern the table is {0, 1, 2, 0}, so a mismatch after matching 0,0,0
	 * falls back to two matched zeros.
	 */
	private static int[] computeFailureTable(byte[] pattern)
	{
		int failTable[] = new int[pattern.length];

		int j = 0;
		for (int i = 1; i < pattern.length; i++)
		{
			while (j > 0 && pattern[j] != pattern[i])
				j = failTable[j - 1];
			if (pattern[j] == pattern[i])
				j++;
			failTable[i] = j;
		}

		return failTable;
	}
	
	/**
	 * Returns UNSPECIFIED unless a four-byte start code and a header byte begin at index. The type is the low five
	 * bits of the header byte that follows the start code.
	 */
	public static NalUnitType nalUnitTypeAt(byte[] data, int index)
	{
		NalUnitType type = NalUnitType.UNSPECIFIED;
		if(isStartCodeAt(data, index) && data.length - index > 4)
		{
			type = NalUnitType.fromValue(data[index + 4] & 0x1F);
		}
		return type;
	}
	
	public static int findStartCode(byte[] data, int offset)
	{
		byte[] startCodePattern = new byte[]
		{ 0, 0, 0, 1};

		int[] fail = computeFailureTable(startCodePattern);
		int matches = 0;

		for (int i = offset; i < data.length; i++)
		{
			while (matches > 0 && startCodePattern[matches] != data[i])
				matches = fail[matches - 1];
			if (startCodePattern[matches] == data[i])
				matches++;
			// For data 0,0,0,0,1 the fourth zero drops matches from 3 to 2, and it rises again to
			// 3; the 1 then makes 4 at i = 4, and the result is 1.
			if (matches == startCodePattern.length)
				return (i - startCodePattern.length + 1);

		}
		return -1;
	}
	
	private static boolean isStartCodeAt(byte[] data, int offset)
	{
		boolean isStartCodeAt = false;
		
		if(data.length - offset >= 4)
		{
			// ORing 0, 0, 0 and 1 minus 1 gives zero only when the four bytes are exactly 0,0,0,1.
			int isStart = data[offset + 0];
			isStart |= data[offset + 1];
			isStart |= data[offset + 2];
			isStart |= data[offset + 3] - 1;
			isStartCodeAt = isStart == 0;
		}
	
		return isStartCodeAt;
	}
	
	public static HashMap<NalUnitType, Pair<Integer, Integer>> indexNalUnits(byte[] data)
	{			
		HashMap<NalUnitType, Pair<Integer, Integer>> nalUnitsMap = new HashMap<NalUnitType, Pair<Integer, Integer>>();
			
		int offset = 0;
		Integer start = 0;
		Integer end = 0;
		
		while(offset < data.length)
		{
			start = findStartCode(data, offset);
			if(start != -1)
			{
				end = findStartCode(data, start + 4);
				end = end != -1 ? end : data.length;
				NalUnitType type = nalUnitTypeAt(data, start);
				// A later unit of the same type overwrites the earlier pair, so only the last unit
				// of each type in a buffer survives; each range ends at the next start code or at
				// data.length.
				nalUnitsMap.put(type, new Pair<Integer, Integer>(start, end));
				offset = start + 4;
			}
			else
			{
				break;
			}
		}
		return nalUnitsMap;
	}
}
