/*
 * Joins IGarveliaUsbApi and IPinter into one type without adding any members.
 */
package com.pax.communication;

public interface IGarveliaPaydroidApi extends IGarveliaUsbApi, IPinter {

}
