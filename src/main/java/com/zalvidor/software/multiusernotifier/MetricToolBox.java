/*
 * Converts dimension strings such as "12.5sp" into whole pixels for the display of the given
 * Resources. The two static helpers split the string into its leading number and its trailing
 * unit. getPixelsFromUnit then converts that pair using the display metrics.
 */
package com.zalvidor.software.multiusernotifier;

import android.content.res.Resources;
import android.util.TypedValue;

public class MetricToolBox {
	
	private Resources mResources = null;
	
	public MetricToolBox(Resources resources){
		mResources = resources;
	}
	
	/**
	 * "12.5sp" stops at index 4 and returns "sp"; "12", or an empty string, returns null.
	 */
	public static String getUnitFromValue(String value){
		String retVal = null;
		char[] cAry = value.toCharArray();
		int index = 0;
		while(index < cAry.length && (Character.isDigit(cAry[index]) || cAry[index] == '.')){
			index++;
		}
		if(index != cAry.length){
			retVal = value.substring(index);
		}
		return retVal;
	}
	
	public static float getUnitAmountFromValue(String value){
		float retVal = 0;
		char[] cAry = value.toCharArray();
		int index = 0;
		while(index < cAry.length && (Character.isDigit(cAry[index]) || cAry[index] == '.')){
			index++;
		}
		// A string with no leading number, such as "sp", yields 0.
		if(index > 0){
			retVal = Float.parseFloat(value.substring(0,index));
		}
		return retVal;
	}
	
	public int getPixelsFromUnit(float unitAmount, String unit){
		// Any unit not handled below falls through to 10 pixels.
		float pxSize = 10;
		if(unit.equalsIgnoreCase("sp")){
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, unitAmount, mResources.getDisplayMetrics());
		}
		else if(unit.equalsIgnoreCase("dp") || unit.equalsIgnoreCase("dip")){
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unitAmount, mResources.getDisplayMetrics());
		}
		else if(unit.equalsIgnoreCase("pt")){
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, unitAmount, mResources.getDisplayMetrics());
		}
		else if(unit.equalsIgnoreCase("px")){
			pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, unitAmount, mResources.getDisplayMetrics());
		}
		// The cast truncates, so 1.5 dp at density 2.0 gives 3, and 1.4 dp gives 2.
		return (int)pxSize;
	}
	
}
