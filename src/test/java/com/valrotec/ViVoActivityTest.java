/*
 * Checks that the launcher opens on the dial tab and that checking each bottom radio button
 * switches the TabHost to its tag while unchecking all the others. The loop ends on the dial
 * button, so the final startTab check sees DialActivity on the dial tab.
 */
package com.valrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.mimi6612.R;

import org.junit.Test;

public class ViVoActivityTest extends AppTestBase {

	@Test
	public void launcherStartsOnDialTabAndEachTabButtonShowsItsTab() {
		ViVoActivity main = startMain();
		assertEquals("dial_tab", main.getTabHost().getCurrentTabTag());
		int[] buttons = { R.id.main_tab_grsc, R.id.main_tab_txl, R.id.main_tab_more,
				R.id.main_tab_weishop, R.id.main_tab_dial };
		String[] tags = { "mgrsc_tab", "mtxl_tab", "more_tab", "weishop_tab", "dial_tab" };
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) main.findViewById(buttons[i])).setChecked(true);
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			// Exactly one button may be checked at any time.
			for (int id : buttons) {
				assertEquals(id == buttons[i], ((RadioButton) main.findViewById(id)).isChecked());
			}
		}
		assertTrue(startTab(main, "dial_tab") instanceof DialActivity);
	}
}
