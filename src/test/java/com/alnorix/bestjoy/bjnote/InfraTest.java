package com.alnorix.bestjoy.bjnote;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.stub.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InfraTest {
	@Test
	public void appAndServer() throws Exception {
		StandIns.install();
		assertTrue(RuntimeEnvironment.getApplication() instanceof BJfileApp);
		assertNull(NetworkUtils.openContectionLocked("http://www.cardservice.example/nothing"));
		assertEquals("Back", BJfileApp.getInstance().getString(R.string.button_back));
	}
}
