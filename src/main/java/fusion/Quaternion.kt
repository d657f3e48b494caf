/*
 * Holds the four float components of a quaternion: w, x, y and z.
 */
package fusion

class Quaternion(val w:Float, val x:Float, val y:Float, val z:Float)
