/*
 * Declares an empty public class with no fields or methods.
 */
package com.bellavia.mtv.player;

public class LabTimer {
}
