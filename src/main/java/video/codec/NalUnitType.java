/*
 * H.264 NAL unit type codes; fromValue scans the constants and returns UNSPECIFIED for unlisted
 * codes such as 16 to 18 or 22 and up.
 */
package video.codec;

public enum NalUnitType
{
	UNSPECIFIED(0),
	SLICE_NONE_IDR(1),
	SLICE_DPA(2),
	SLICE_DPB(3),
	SLICE_DBC(4),
	SLICE_IDR(5),
	SEI(6),
	SPS(7),
	PPS(8),
	AU_DELIMITER(9),
	SEQUENCE_END(10),
	STREAM_END(11),
	FILLER_DATA(12),
	SPS_EXT(13),
	PREFIX_UNIT(14),
	SUBSET_SPS(15),
	SLICE_AUX(19),
	SLICE_EXT(20),
	SLICE_DEPTH(21);
		
	private final int value;
	NalUnitType(int value)
	{
		this.value = value;
	}
	
	public static NalUnitType fromValue(int value)
	{	
		for(NalUnitType t : values())
		{
			if(t.value == value)
			{
				return t;
			}
		}
		return UNSPECIFIED;		
	}
}
