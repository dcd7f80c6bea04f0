// Stand-in for the Facebook Audience Network ad-choices badge (see Ad.java).
package com.facebook.ads;

public class AdChoicesView {
}
