/*
 * Plain holder for one card's fields; DataUtil.getData fills it, setting photoPath only when the
 * photo file was written.
 */
package com.ivsign.android.IDCReader;

/** The card a read hands to the app in message 30000003. */
public class IdentityCard {

	public String name;
	public String sex;
	public String nation;
	public String birthDate;
	public String address;
	public String idNumber;
	public String authority;
	public String validFrom;
	public String validTo;
	public String photoPath;
	public String dnCode;
}
