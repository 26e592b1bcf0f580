package com.alroza.flipplanet.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One purchase of a store object, kept under the object's "purchases".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Purchase {
	public boolean isSuccess = false;
	public String buyer = "";
	public String transactionID = "";
	public long pricePaid = 0;
}
