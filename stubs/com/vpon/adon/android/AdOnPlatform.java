// Stand-in for the Vpon AdOn SDK's AdOnPlatform (not served by any registry): the ad platforms
// (regions) a licence key is given for.
package com.vpon.adon.android;

public enum AdOnPlatform {
	TW
}
