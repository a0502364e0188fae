// Stand-in for com.facebook.ads.Ad of Facebook Audience Network (not served here): what a listener
// hears about.
package com.facebook.ads;

public interface Ad {
}
