/*
 * Key strings shared by the insurance screens, used both for the list-row maps and for the intent
 * extras.
 */
package com.selvonia.valueaddservice.insurance.activity;

public class InsuranceConstants {
	
	public static final String REQUEST_DATE = "requestDate";
	public static final String AMT = "amt";
	public static final String REQUEST_STATUS = "requestStatus";
	public static final String WIZARD_TYPE = "wizardType";
	public static final String IMAGE = "image";
	public static final String REC_ID = "recId";
	public static final String IS_PAID = "isPaid";
	
	/**
	 * Values of the wizardType extra: "1" sends list taps to the progress screen, "2" to the
	 * detail screen.
	 */
	public static final String WIZARD_2_PROGRESS = "1";
	public static final String WIZARD_2_DETAIL = "2";

}
