/*
 * Entry point: constructs an MSRSampleFrame and makes it visible.
 */
package Sample;

public class MSRSample {
	public static void main(String[] args){
		new MSRSampleFrame().setVisible(true);
	}
}
