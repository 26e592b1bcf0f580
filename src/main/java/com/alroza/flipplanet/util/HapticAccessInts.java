/*
 * Holds fourteen public Integer arrays that sort the numbers 0 to 123 into named groups, along
 * with a Launcher passed to the constructor. Taken together, the groups contain each number from 0
 * to 123 exactly once, so no number belongs to two groups.
 */
package com.alroza.flipplanet.util;

import com.immersion.uhl.Launcher;

public class HapticAccessInts {
    public Integer[] textureInt = new Integer[] {
    		//TEXTURE
			102,
			103,
			104,
			105,
			106,
			107,
			108,
			109,
			110,
			111};
    
    public Integer[] collisionInt = new Integer[] {
    		//COLLISION
			93,
			94,
			95,
			96,
			97,
			98,
			99,
			100,
			101};
    
    public Integer[] engineInt = new Integer[] {
    		//ENGINE
			112,
			113,
			114,
			115,
			116,
			117,
			118,
			119,
			120,
			121,
			122,
			123};
    
    public Integer[] weaponsInt = new Integer[] {
    		//WEAPONS
			83,
			84,
			85,
			86,
			87,
			88,
			89,
			90,
			91,
			92};
    
    public Integer[] explosionInt = new Integer[] {
    		//EXPLOSION
			73,
			74,
			75,
			76,
			77,
			78,
			79,
			80,
			81,
			82};
    
    public Integer[] buzzInt = new Integer[] {
    		//BUZZ
			27,
			28,
			29,
			30,
			31,
			32};
    
    public Integer[] buzzBumpInt = new Integer[] {
    		//BUZZ BUMP
			57,
			58,
			59,
			60,
			61,
			62};
    
    /**
     * The only group that is not one consecutive run: 0 to 11 plus 24 to 26, around the double and
     * triple click numbers.
     */
    public Integer[] singleClickInt = new Integer[] {
    		//SINGLECLICK
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			24,
			25,
			26};
    
    public Integer[] doubleClickInt = new Integer[] {
    		//DOUBLECLICK
			12,
			13,
			14,
			15,
			16,
			17,
			18,
			19,
			20};
    
    public Integer[] trippleClickInt = new Integer[] {
    		//TRIPPLECLICK
			21,
			22,
			23};
    
    public Integer[] alertInt = new Integer[] {
    		//ALERT
			63,
			64,
			65,
			66,
			67,
			68,
			69,
			70,
			71,
			72};
    
    public Integer[] rampUpInt = new Integer[] {
    		//RAMP UP
			33,
			34,
			35,
			36,
			37,
			38};
    
    public Integer[] rampDownInt = new Integer[] {
    		//RAMP DOWN
			39,
			40,
			41,
			42,
			43,
			44};
    
    /**
     * This group has no label comment; its 45 to 56 fill the gap between the ramp-down and
     * buzz-bump groups.
     */
    public Integer[] punlsesInt = new Integer[] {
			45,
			46,
			47,
			48,
			49,
			50,
			51,
			52,
			53,
			54,
			55,
			56}; 
    
    Launcher launcher;
    
    /**
     * Only stores the Launcher; every instance gets its own copies of the arrays from the field
     * initializers.
     */
    public HapticAccessInts(Launcher _launcher){
    	launcher = _launcher;
    }
    
}
