/*
 * Tests NalUnitParser on a hand-built byte stream. The index maps each unit type to the range from
 * its start code to the next one, and a three-byte start code is not recognised.
 */
package video.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Pair;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NalUnitParserTest
{
	// SPS (7), PPS (8), IDR slice (5), each behind a four-byte start code
	private static final byte[] STREAM = {
		0, 0, 0, 1, 0x67, 0x42, 0x00,
		0, 0, 0, 1, 0x68, (byte) 0xCE,
		0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21 };

	@Test
	public void indexesEachUnitFromItsStartCodeToTheNext()
	{
		// The three units take 7, 6 and 8 bytes, so the ranges are 0 to 7, 7 to 13 and 13 to 21,
		// the last ending at the array's length.
		HashMap<NalUnitType, Pair<Integer, Integer>> units = NalUnitParser.indexNalUnits(STREAM);

		assertEquals(3, units.size());
		assertEquals(Pair.create(0, 7), units.get(NalUnitType.SPS));
		assertEquals(Pair.create(7, 13), units.get(NalUnitType.PPS));
		assertEquals(Pair.create(13, STREAM.length), units.get(NalUnitType.SLICE_IDR));
	}

	@Test
	public void startCodeAfterExtraZeroIsFoundAndThreeByteCodeIsNot()
	{
		// Four zeros and a one hold the four-byte code from index 1; a three-byte code is not
		// found, so the type read there is UNSPECIFIED, and bytes with no start code index no SPS.
		assertEquals(1, NalUnitParser.findStartCode(new byte[] { 0, 0, 0, 0, 1, 0x65 }, 0));
		assertEquals(-1, NalUnitParser.findStartCode(new byte[] { 0, 0, 1, 0x65 }, 0));
		assertEquals(NalUnitType.UNSPECIFIED, NalUnitParser.nalUnitTypeAt(new byte[] { 0, 0, 1, 0x65, 0 }, 0));
		assertFalse(NalUnitParser.indexNalUnits(new byte[] { 1, 2, 3 }).containsKey(NalUnitType.SPS));
	}
}
