/*
 * Checks the page's addSipSetting command: Fixtures configures only system 1, so system 1 with
 * device 2 and channel 3 answers with an empty string, and system 9 answers with an error message.
 */
package com.peldato.callmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Page;

class CallMonitorTest
{
	@TempDir
	File dir;
	Page page;

	@BeforeEach
	void load() throws Exception
	{
		page = Fixtures.page(dir, "", "7");
	}

	@AfterEach
	void unload()
	{
		page.close();
	}

	@Test
	void addSipSettingKnowsOnlyConfiguredSystems() throws Exception
	{
		assertEquals("", page.type("addSipSetting 1 2 3"));
		assertEquals("Sip configuration not found.", page.type("addSipSetting 9 2 3"));
	}
}
