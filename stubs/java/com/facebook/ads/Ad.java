// Stand-in for the Facebook Audience Network ad service (its served jar fails the JVM verifier).
package com.facebook.ads;

public interface Ad {
}
