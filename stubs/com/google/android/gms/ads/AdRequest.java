// Stand-in for the ads SDK's AdRequest (com.google.android.gms.ads), which is not rebuilt here:
// an ad request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
