/*
 * Gives util.StringUtils' static helpers a second name in this package.
 */
package ug;

public class StringUtils extends util.StringUtils {
}
