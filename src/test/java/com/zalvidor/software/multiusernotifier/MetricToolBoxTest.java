/*
 * Checks MetricToolBox's parsing of a value such as "12.5sp" into its amount and its unit, and its
 * conversion of an amount and a unit to pixels.
 */
package com.zalvidor.software.multiusernotifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MetricToolBoxTest {
	@Test
	public void parsesAmountAndUnit(){
		assertEquals(12.5f, MetricToolBox.getUnitAmountFromValue("12.5sp"), 0f);
		assertEquals("sp", MetricToolBox.getUnitFromValue("12.5sp"));
	}

	@Test
	public void convertsWithDisplayDensity(){
		MetricToolBox toolBox = new MetricToolBox(RuntimeEnvironment.getApplication().getResources());
		assertEquals(20, toolBox.getPixelsFromUnit(10, "dp"));
		assertEquals(10, toolBox.getPixelsFromUnit(10, "px"));
	}
}
