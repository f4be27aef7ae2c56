/*
 * Declares an empty package-private class that has no members.
 */
package com.solvovan.liverostos;

class Config {
}
