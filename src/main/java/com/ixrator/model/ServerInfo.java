/*
 * Plain holder with public fields and no logic, so ports and times stay as strings.
 */
package com.ixrator.model;

/**
 * The server_info part of the login answer; every field is held as a string.
 */
public class ServerInfo {
	public String url;
	public String port;
	public String https_port;
	public String server_protocol;
	public String rtmp_port;
	public String timezone;
	public String timestamp_now;
	public String time_now;
}
