/*
 * Checks that getMsgErr takes JG973's label from the V2 messages only for "V2", while "V111" and
 * an empty version both fall back to V1.1.
 */
package com.galrenor.simoc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MsgErrTest {

	@Test
	void getMsgErrDonneLeLibelleDeLaVersion() {
		assertEquals("JG973 - Nombre d'événements supérieur à 200", MsgErr.getMsgErr("JG973", "V111"));
		assertEquals("JG973 - Nombre d'événements supérieur à 500", MsgErr.getMsgErr("JG973", "V2"));
		assertEquals("JG973 - Nombre d'événements supérieur à 200", MsgErr.getMsgErr("JG973", ""));
	}
}
