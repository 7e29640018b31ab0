package com.symeren.rel4dmt_ide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * MainActivity's Bluetooth packets to a ROM sensor: what BTX_SendPacket writes comes back whole
 * from BTX_RecvPacket, even with nothing in it, and a packet whose checksum or length is bad is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest
{
	@Test
	public void SentPacketReadsBackWholeAndBadChecksumOrLengthIsRefused() throws Exception
	{
		MainActivity Activity = Phone.Launch().get();
		BlueInfo B = Activity.BT_GetInfo(0);
		ByteArrayOutputStream Wire = new ByteArrayOutputStream();
		B.bt_os = Wire;
		byte[] Payload = "$C0102030405".getBytes();
		Activity.BTX_SendPacket(0, Payload);
		byte[] Packet = Wire.toByteArray();

		B.bt_is = new ByteArrayInputStream(Packet);
		assertArrayEquals(Payload, Activity.BTX_RecvPacket(0));

		Packet[Packet.length - 3]++;
		B.bt_is = new ByteArrayInputStream(Packet);
		assertNull(Activity.BTX_RecvPacket(0));

		Packet[1] = 'z';                                          // a length that is no number
		B.bt_is = new ByteArrayInputStream(Packet);
		assertNull(Activity.BTX_RecvPacket(0));

		Wire.reset();
		Activity.BTX_SendPacket(0, new byte[0]);                  // a packet with nothing in it
		B.bt_is = new ByteArrayInputStream(Wire.toByteArray());
		assertArrayEquals(new byte[0], Activity.BTX_RecvPacket(0));
	}
}
