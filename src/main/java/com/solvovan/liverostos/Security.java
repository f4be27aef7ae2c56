/*
 * Holds two private constants that name the RSA key and signature algorithms.
 */
package com.solvovan.liverostos;

public class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

}
