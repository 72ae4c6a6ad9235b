// Stand-in for the AdMob SDK's AdRequest (obfuscated).
package com.google.ads;

public class d {
}
