/* Stand-in for the Facebook Audience Network SDK, which no registry here serves: only the members the app calls. No ad ever fills. */
package com.facebook.ads;

public interface Ad {
}
