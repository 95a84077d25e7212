/*
 * Declares an empty model type; it has no fields or methods.
 */
package com.fendabex.adiscope.model.cross;

public class CrossInit {
}
