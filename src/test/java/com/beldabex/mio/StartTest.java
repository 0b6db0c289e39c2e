package com.beldabex.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.beldabex.mio.activity.Home;
import com.beldabex.mio.host.Host;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		HostRunner.server();
	}

	@Test
	public void splashLoadsConfigAndArchiveThenOpensHome() throws Exception {
		Home home = Host.launch(null);
		assertTrue(new File(home.getFilesDir(), "config.xml").exists());
		assertTrue(new File(home.getFilesDir(), "unzipped/header2.png").exists());
		assertEquals(4, home.getSupportActionBar().getTabCount());
	}
}
