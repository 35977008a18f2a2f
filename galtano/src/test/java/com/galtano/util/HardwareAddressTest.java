/*
 * Expects HardwareAddress.getMacAddress to return null exactly when the local host's interface, or
 * its hardware address, is missing.
 */
package com.galtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.Test;

class HardwareAddressTest {

	@Test
	void hostWithoutHardwareAddressGivesNull() throws Exception {
		NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		// network is null when no interface carries the local host address.
		boolean noAddress = network == null || network.getHardwareAddress() == null;
		assertEquals(noAddress, HardwareAddress.getMacAddress() == null);
	}
}
