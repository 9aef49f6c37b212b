/*
 * Prints the build stamp as YMD-HMS, then asks for confirmation only when either public field
 * differs from its private copy.
 */
package com.syrorio;

import javax.swing.JOptionPane;

public class BuildDate {
	public static String YMD = "20130904";
	public static String HMS = "151729";

	private static String TEST1 = "20130904";
	private static String TEST2 = "151729";

	public static void main(String[] args) {
		System.out.println(YMD + "-" + HMS);

		if (!YMD.equals(TEST1) || !HMS.equals(TEST2)) {
		
			// Only Yes (0) exits with status 0; No, Cancel or closing the dialog exits with 1.
			if (0 == JOptionPane.showConfirmDialog(null, "NOTE! Build date is "
					+ YMD + "-" + HMS + "\n" + "Is this CORRECT?",
					"Build Date Check", JOptionPane.YES_NO_CANCEL_OPTION)) {
				System.exit(0);
			} else {
				System.exit(1);
			}
		}
	}
}
