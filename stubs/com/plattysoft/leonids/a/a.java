// Stand-in for the particle initializer interface of the Leonids particle library
// (com.plattysoft.leonids), kept under the short name the app's copies of its initializers
// (a/b, a/c, a/d) implement. The library is not served by any registry the build uses.
package com.plattysoft.leonids.a;

import com.plattysoft.leonids.b_2;

import java.util.Random;

public interface a {
    /** Sets this initializer's values on a new particle. */
    void a(b_2 particle, Random r);
}
